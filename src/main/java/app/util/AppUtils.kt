/*
 * Holds shared helpers that clean user input, build screen intents, check HTTP header text and
 * work on Okio buffers and closeables. normalizeHttpsUrl checks its port with parsePort and its
 * host and path characters with isUnreservedChar, and mergeHostPins runs every stored address
 * through normalizeHttpsUrl. parseNotification turns a loosely typed JSON map into an Event,
 * cleaning its links with sanitizePath. refreshDevice is the only helper here that changes stored
 * state: it writes either a fresh status or a failure state into TokenStore, and describeState
 * turns that stored state into a display line.
 */
@file:JvmName("AppUtils")

package app.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import app.async.StateTask
import app.common.ValueHolder
import app.devicekey.BaseActivity
import app.devicekey.DeviceKeys
import app.devicekey.RelayManager
import app.devicekey.Server
import app.messaging.TokenStore
import app.relay.Address
import app.relay.Event
import app.relay.EventAction
import app.relay.PairError
import app.relay.PairingException
import app.relay.RelayUtil
import app.relay.StatusDoc
import com.telsavex.bucketcode.BrowseActivity
import com.telsavex.bucketcode.MainActivity
import com.telsavex.bucketcode.R
import com.telsavex.bucketcode.TerminalActivity
import java.io.Closeable
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import okhttp3.internal.format
import okhttp3.internal.isSensitiveHeader
import okio.Buffer

/**
 * Each element of context is added onto this in turn, so an element of context replaces any
 * element of this that has the same key.
 */
fun CoroutineContext.plus(context: CoroutineContext): CoroutineContext =
    if (context === EmptyCoroutineContext) this else // fast path -- avoid lambda creation
        context.fold(this) { acc, element -> acc + element }

// An empty string yields a holder without a port; invalid input yields null
fun String.parsePort(): ValueHolder? {
    if (isEmpty()) return ValueHolder(16, null)
    // Signs, spaces and letters all fail here, so "+80" and " 80" give null.
    if (!all { it in '0'..'9' }) return null
    // The length cap keeps toInt from overflowing on long digit strings. For example, "00080" has
    // five digits and gives port 80, while "0" and "70000" fail the range check and give null.
    if (length <= 5) {
        val port = toInt()
        if (port in 1..65535) return ValueHolder(16, port)
    }
    return null
}

fun browseBucketIntent(context: Context, server: String, bucket: String?, path: String?): Intent =
    Intent(context, BrowseActivity::class.java)
        .putExtra("server", server)
        .putExtra("bucket", bucket)
        .putExtra("path", path)

fun browseProjectIntent(context: Context, server: String, project: String?, path: String?): Intent =
    Intent(context, BrowseActivity::class.java)
        .putExtra("server", server)
        .putExtra("project", project)
        .putExtra("path", path)

/**
 * For example, "abcd-efgh-jk" is uppercased and loses its dashes, giving "ABCDEFGHJK". 'O' becomes
 * '0', and 'I' and 'L' become '1', so letters that look like digits still match.
 */
fun String.normalizeBase32Code(): String? {
    val muddled = uppercase()
        .filterNot { it.isWhitespace() || it == '-' || it == '_' || it == '.' }
        .map { when (it) { 'O' -> '0'; 'I', 'L' -> '1'; else -> it } }
        .joinToString("")
    // The result must be exactly ten characters after cleanup, all from this alphabet. The
    // alphabet has no 'U', so any 'U' in the input gives null.
    return muddled.takeIf { it.length == 10 && it.all { c -> c in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" } }
}

/**
 * Only ASCII letters and digits pass, so accented or non-Latin letters return false.
 */
fun Char.isUnreservedChar(): Boolean =
    this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9'

fun String?.sanitizePath(): String {
    // Bad input gives an empty string rather than null, so callers can treat "" as "no link".
    if (this == null || this.isEmpty() || this.length > 2000 || "//" in this) return ""
    val path = this.trimStart('/')
    // Leading slashes are stripped before the match, so "/a/b" is tested as "a/b". The stripped
    // path must match all of Event.LINK_PATTERN.
    return if (path.isNotEmpty() && Event.LINK_PATTERN.matches(path)) path else ""
}

@Throws(PairingException::class)
fun requireString(key: String, map: Map<*, *>): String =
    map[key] as? String ?: throw PairingException(PairError.BAD_ANSWER, "no $key in the answer")

/**
 * For example, 1023 gives "1023 B", 1536 gives "1.5 KiB", and 5 GiB gives "5120.0 MiB", since MiB
 * is the largest unit. The format uses the default locale, so the decimal separator may be a
 * comma.
 */
fun formatBytes(size: Long): String {
    if (size < 1024L) return "$size B"
    if (size < 1048576L) return "%.1f KiB".format(size / 1024.0)
    return "%.1f MiB".format(size / 1048576.0)
}

fun ClassBasedDeclarationContainer.getJavaClass(): Class<*> = jClass

inline val KClass<*>.javaWrapperClass: Class<*>
    get() {
        // For a primitive KClass such as Int::class, jClass is the primitive class "int", which
        // the switch maps to java.lang.Integer. Non-primitive classes are returned unchanged.
        val type: Class<*> = (this as ClassBasedDeclarationContainer).jClass
        if (type.isPrimitive) {
            when (type.name) {
                "double" -> return Double::class.javaObjectType
                "int" -> return Int::class.javaObjectType
                "byte" -> return Byte::class.javaObjectType
                "char" -> return Char::class.javaObjectType
                "long" -> return Long::class.javaObjectType
                "void" -> return Void::class.java
                "boolean" -> return Boolean::class.javaObjectType
                "float" -> return Float::class.javaObjectType
                "short" -> return Short::class.javaObjectType
            }
        }
        return type
    }

/**
 * Returns null when the id is missing, empty or longer than 64 characters, when the type is
 * missing, empty or "addresses", or when there is no content. ts and level are read only when they
 * are Double, so other number types fall back to 0. level is clamped to 0..2, so 5 becomes 2.
 * image is set only by the boolean true.
 */
fun parseNotification(json: Map<*, *>): Event? {
    val id = (json["id"] as? String)?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: return null

    val type = (json["type"] as? String)?.takeIf { it.isNotEmpty() && it != "addresses" } ?: return null

    val title = json["title"] as? String ?: ""
    // The nested detail.text is preferred, and the top-level text is used only when the nested one
    // is missing or empty.
    val text = ((json["detail"] as? Map<*, *>)?.get("text") as? String).orEmpty()
        .ifEmpty { (json["text"] as? String).orEmpty() }

    // A top-level "text" that is a string, even an empty one, keeps the event alive with no title
    // or text.
    if (title.isEmpty() && text.isEmpty() && json["text"] !is String) return null

    // Each line is cut to 80 characters and blank lines are dropped before the first six are kept.
    // This way blank entries do not use up the six slots.
    val lines = (json["lines"] as? List<*>)?.mapNotNull {
        (it as? String)?.take(80)?.takeIf { line -> !line.isBlank() }
    }?.take(6) ?: emptyList()

    // Entries that are not maps, or that lack a non-blank title, are skipped. Titles are cut to 30
    // characters, each link goes through sanitizePath, and at most three actions are kept.
    val actions = (json["actions"] as? List<*>)?.mapNotNull { it as? Map<*, *> }?.mapNotNull { action ->
        val actionTitle = (action["title"] as? String)?.takeIf { !it.isBlank() }?.take(30) ?: return@mapNotNull null
        EventAction(actionTitle, (action["link"] as? String).sanitizePath())
    }?.take(3) ?: emptyList()

    // Event is Java, so arguments go by position; text is its detail.
    return Event(
        id,
        type,
        (json["ts"] as? Double)?.toLong() ?: 0L,
        title,
        text,
        (json["link"] as? String).sanitizePath(),
        ((json["level"] as? Double)?.toInt() ?: 0).coerceIn(0, 2),
        (json["app"] as? String)?.takeIf { it.length <= 200 }.orEmpty(),
        lines,
        actions,
        json["image"] == true
    )
}

/**
 * When the key is missing or not a Bundle, requireNotNull throws IllegalArgumentException with
 * this message.
 */
fun Bundle.requireBundle(key: String): Bundle = requireNotNull(getBundle(key)) {
    "No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type. " +
            "This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."
}

fun String.normalizeHttpsUrl(): String? {
    var body = trim()
    if (body.isEmpty()) return null

    if (body.any { it.isWhitespace() }) {
        return null
    }

    // Plain http is rejected rather than upgraded.
    if (body.lowercase().startsWith("http://")) {
        return null
    }

    if (body.lowercase().startsWith("https://")) {
        body = body.substring(8)
    }

    if ('?' in body || '#' in body) {
        return null
    }

    val slash = body.indexOf('/')
    val authority: String
    val path: String

    if (slash >= 0) {
        authority = body.substring(0, slash)
        path = body.substring(slash)
    } else {
        authority = body
        path = ""
    }

    // Addresses with user info, such as "user@host", are rejected.
    if ('@' in authority) {
        return null
    }

    var hostStr: String
    var port: Int? = null

    // An IPv6 literal keeps its brackets in the host. Only hex digits, ':' and '.' may appear
    // between the brackets.
    if (authority.startsWith("[")) {
        val closeBracket = authority.indexOf(']')
        if (closeBracket < 0) return null
        hostStr = authority.substring(0, closeBracket + 1)
        if (hostStr.substring(1, hostStr.length - 1).isEmpty() || !hostStr.substring(1, hostStr.length - 1).all { it in 'a'..'f' || it in 'A'..'F' || it in '0'..'9' || it == ':' || it == '.' }) {
            return null
        }
        // Anything after ']' must be empty or ":port".
        val rawPort = authority.substring(closeBracket + 1)
        if (rawPort.isEmpty()) {
            // no port given
        } else if (rawPort.startsWith(":")) {
            // An empty port after the colon leaves port null, so "[::1]:" counts as having no
            // port. Invalid port text makes the whole URL null.
            port = (rawPort.substring(1).parsePort() ?: return null).value as Int?
        } else {
            return null
        }
    } else {
        val colon = authority.indexOf(':')
        // Only the first colon splits host from port, so "a:b:c" sends "b:c" to parsePort, which
        // fails. A colon at position 0 means the host is empty.
        if (colon > 0) {
            hostStr = authority.substring(0, colon)
            port = (authority.substring(colon + 1).parsePort() ?: return null).value as Int?
        } else if (colon == 0) {
            return null
        } else {
            hostStr = authority
        }
        // Hosts are limited to ASCII letters, digits, '-' and '.', so Unicode host names give
        // null.
        if (hostStr.isEmpty() || !hostStr.all { it.isUnreservedChar() || it == '-' || it == '.' }) {
            return null
        }
    }


    // '~' and '_' appear here because isUnreservedChar covers only letters and digits.
    val reserved = "-._~!\$&'()*+,;=:@/%"
    if (!path.all { it.isUnreservedChar() || it in reserved }) return null

    val hostname = hostStr.lowercase()
    // The default port is omitted, so an explicit ":443" is dropped.
    val portSection = (port ?: 443).takeIf { it != 443 }?.let { ":$it" }.orEmpty()
    // An empty path becomes "/", and "/a//" becomes "/a/".
    val pathSection = path.trimEnd('/') + "/" // path always ends with a single '/'

    return "https://$hostname$portSection$pathSection"
}


/**
 * Fetches the device's status with its decrypted token, stores the result and refreshes the relay
 * registration. Only PairingException is caught. Any PairingException raised in the try block,
 * even one raised after the success update, ends in the failure record below and is then rethrown.
 * Other exceptions pass through without touching the store.
 */
fun BaseActivity.refreshDevice(id: String): StatusDoc {
    val tokenStore = TokenStore(this)
    try {
        val (server, base) = RelayManager.resolveServer(this, id)
        // A missing token is treated as unpaired, so the catch block records "unpaired".
        val token = tokenStore.getDecryptedValue(id) ?: throw PairingException(PairError.UNPAIRED)
        val status = RelayManager.serverApi.fetchStatus(
            address = base,
            base = server.base,
            trust = server.getPinStore(),
            token = token
        )
        // The worst item state (ok, warn or error) becomes the server's state, checked now.
        tokenStore.update(id, StateTask(11, status))
        // The entry is read again so registration sees the state stored above; server is the
        // fallback when the entry is gone.
        val fresh = tokenStore.getEntry(id) ?: server
        DeviceKeys.refreshRelayRegistration(this, fresh, base)
        return status
    } catch (e: PairingException) {
        // Mask 1900543 replaces lastState and checkedAt only.
        tokenStore.update(id) { Server.copyWith(it,
            null, null, null, null, null, null, null, 0, null, false,
            if (e.kind == PairError.UNPAIRED) "unpaired" else "unreachable",
            System.currentTimeMillis(), 1900543
        ) }
        // The cached connection is dropped only for failures other than UNPAIRED.
        if (e.kind != PairError.UNPAIRED) RelayManager.getSession(id).lastConnection = null
        throw e
    }
}

fun BaseActivity.describeState(s: Server): String {
    // A null or unrecognised lastState maps to state_unknown.
    val stateRes = when (s.lastState) {
        "ok" -> R.string.state_ok; "warn" -> R.string.state_warn
        "error" -> R.string.state_error; "unpaired" -> R.string.state_unpaired
        "unreachable" -> R.string.state_unreachable; else -> R.string.state_unknown
    }
    val line = getString(stateRes)
    // A checkedAt of zero or less means the device was never checked, so no time is shown. The
    // time follows the device's 12- or 24-hour setting.
    return if (s.checkedAt > 0) "$line · ${getString(R.string.checked_at, DateFormat.getTimeFormat(this).format(Date(s.checkedAt)))}" else line
}

fun extractOrigin(address: String): String? {
    val protocolIndex = address.indexOf("://")
    if (protocolIndex > 0) { // Ensure "://" is not at the very beginning.
        val hostAndPath = address.substring(protocolIndex + "://".length)
        val pathStartIndex = hostAndPath.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val hostEndIndex = if (pathStartIndex == -1) hostAndPath.length else pathStartIndex

        if (hostEndIndex == 0) {
            return null
        }

        val scheme = address.substring(0, protocolIndex)
        val hostname = hostAndPath.substring(0, hostEndIndex)
        return "$scheme://$hostname"
    }
    return null
}

fun checkHeaderName(name: String) {
    require(name.length > 0) { "name is empty" }
    for (i in 0 until name.length) {
        val c = name[i]
        // Only visible ASCII is allowed, so a space, tab, control character or non-ASCII character
        // throws IllegalArgumentException.
        require(c in '!'..'~') {
            format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
        }
    }
}

fun checkHeaderValue(value: String, name: String) {
    for (i in 0 until value.length) {
        val c = value[i]
        // Tab and printable ASCII pass, so a character such as 'é' throws. An empty value passes.
        require(c == '\t' || c in ' '..'~') {
            // The value is left out of the message for a sensitive header such as Authorization.
            format("Unexpected char %#04x at %d in %s value", c.code, i, name) +
                    (if (isSensitiveHeader(name)) "" else ": $value")
        }
    }
}

/**
 * Input is encoded as UTF-8, and every byte outside letters, digits and ". - * _" is escaped. For
 * example, "a b/é" becomes "a%20b%2F%C3%A9", with the space written as %20 rather than '+'.
 */
fun percentEncode(s: String): String = buildString {
    s.toByteArray().forEach {
        val byte = it.toInt() and 0xFF // if byte < 0 byte = 256 + byte
        val c = byte.toChar()
        if (c.isUnreservedChar() || c == '.' || c == '-' || c == '*' || c == '_') {
            append(c)
        } else {
            // "%%" writes a literal '%', followed by two uppercase hex digits.
            append("%%%02X".format(byte))
        }
    }
}

// XORs every readable byte of the cursor's buffer with the repeating key
fun xorBuffer(cursor: Buffer.UnsafeCursor, key: ByteArray) {
    val length = key.size
    var keyIndex = 0
    var offset: Long
    do {
        val data = cursor.data
        var i = cursor.start
        val end = cursor.end
        if (data != null) {
            while (i < end) {
                // keyIndex carries over between segments, so the key continues from where the last
                // segment stopped. For example, with a 3-byte key and a 4-byte first segment, the
                // next segment starts at key[1].
                val keyPos = keyIndex % length
                data[i] = (data[i].toInt() xor key[keyPos].toInt()).toByte()
                i++
                keyIndex = keyPos + 1
            }
        }
        check(cursor.offset != cursor.buffer!!.size) { "no more bytes" }
        // The next seek targets the start of the following segment. An offset of -1 means the
        // cursor is not yet positioned, so the seek goes to 0. seek returns -1 once the end is
        // reached, which ends the loop.
        offset = cursor.offset
    } while (cursor.seek(if (offset == -1L) 0L else offset + (cursor.end - cursor.start)) != -1)
}

fun Closeable?.closeWithError(cause: Throwable?) {
    // With a cause, a failure in close is attached to the cause and not thrown. Without a cause,
    // it propagates.
    when {
        this == null -> {}
        cause == null -> close()
        else ->
            try {
                close()
            } catch (closeException: Throwable) {
                cause.addSuppressedCompat(closeException)
            }
    }
}

/**
 * Adds [exception] as suppressed to this throwable.
 */
fun Throwable.addSuppressedCompat(exception: Throwable) {
    // Throwable.addSuppressed throws IllegalArgumentException when a throwable is given itself, so
    // that case is skipped.
    if (this !== exception) {
        addSuppressed(exception)
    }
}

fun MainActivity.terminalIntent(server: String, id: String?, name: String?): Intent =
    Intent(this, TerminalActivity::class.java)
        .putExtra("server", server)
        .putExtra("id", id)
        .putExtra("name", name)

// False for UTF-8 continuation bytes (0x80..0xBF)
fun Byte.isStartByte(): Boolean {
    // Bytes are signed, so 0x80..0xBF are -128..-65. For example, 0xC3 (-61) returns true and 0xA9
    // (-87) returns false.
    return this > -65
}

/**
 * Builds the order in which addresses are tried. The selected base and its pin come first, then
 * stored addresses whose URLs normalize, differ from selBase and have a routable host. Each stored
 * address keeps its own pin, and its URL is replaced by the normalized form.
 */
fun mergeHostPins(selBase: String, pin: String, existing: ArrayList<Address>): ArrayList<Address> {
    val existingClean = existing.mapNotNull {
        Address(it.url.normalizeHttpsUrl() ?: return@mapNotNull null, it.pin)
    }

    val selectedEntry = Address(selBase, pin)
    val otherAdditionals = existingClean.filter {
        // An address whose host cannot be read is left out.
        it.url != selBase && (RelayUtil.hostOf(it.url)?.let { host -> RelayUtil.isRoutableHost(host) } ?: false)
    }
    val tryOrder = mutableListOf<Address>().also {
        it.add(selectedEntry)
        it += otherAdditionals
    }
    // Entries with an empty pin are dropped, except the selected base, which stays even without a
    // pin.
    return tryOrder.filterTo(ArrayList()) { it.pin.isNotEmpty() || it.url == selBase }
}
