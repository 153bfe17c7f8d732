package app.collections

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.telsavex.bucketcode.R

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.IDN
import java.net.InetAddress
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.logging.Level
import java.util.logging.Logger

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

import app.devicekey.Server

import app.net.http.JsonParser

import app.relay.Address
import app.relay.ApiException
import app.relay.TermSession
import app.relay.PinnedTile
import app.relay.PushRelay

import app.util.AppUtils

abstract class AppSupport {
    companion object {
        /**
         * Keeps the range's direction and uses |step|. Example: withStep(10 downTo 1, 3) yields
         * 10, 7, 4, 1.
         */
        fun withStep(range: IntRange, step: Int): IntProgression {
            require(step > 0) { "Step must be positive, was: $step." }
            // A positive step on a descending range would give an empty progression.
            val newStep = if (range.step > 0) step else -step
            return IntProgression.fromClosedRange(range.first, range.last, newStep)
        }

        /**
         * Returns a canonical host: an IPv6 literal as compressed lowercase hex without brackets,
         * an IPv4-mapped literal as dotted decimal, and any other name as lowercase ASCII. Returns
         * null when the input is rejected.
         */
        fun normalizeHost(host: String): String? {
            if (host.contains(":")) {
                val address: InetAddress? = if (host.startsWith("[") && host.endsWith("]")) {
                    parseIpv6(1, host, host.length - 1)
                } else {
                    parseIpv6(0, host, host.length)
                }
                if (address != null) {
                    val addressBytes: ByteArray = address.address
                    if (addressBytes.size == 16) {
                        // IPv6 address.

                        // Go through the address looking for the longest run of 0s. Each group is 2-bytes.
                        // We are only going to compress runs of 4 or more zeros (8 or more bytes).
                        var longestRunOffset = -1
                        var longestRunLength = 0
                        run {
                            var i = 0
                            while (i < addressBytes.size) {
                                var currentRunOffset: Int
                                currentRunOffset = i
                                // Offsets stay even, so offset + 1 is within the 16 bytes whenever
                                // offset < 16.
                                while (currentRunOffset < 16 &&
                                    addressBytes[currentRunOffset].toInt() == 0 &&
                                    addressBytes[currentRunOffset + 1].toInt() == 0) {
                                    currentRunOffset += 2
                                }
                                val currentRunLength = currentRunOffset - i
                                // The strict '>' keeps the first of two equally long runs.
                                // Example: 2001:db8:0:0:1:0:0:1 becomes "2001:db8::1:0:0:1". A
                                // single zero group (2 bytes) is never compressed.
                                if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                                    longestRunOffset = i
                                    longestRunLength = currentRunLength
                                }
                                // Skips the zero run and the nonzero group that ended it.
                                i = currentRunOffset + 2
                            }
                        }
                        // Emit each 2-byte group in hex, separated by ':'. Any 0 runs of 4 or more bytes
                        // will be hidden.
                        val result = StringBuilder()
                        var j = 0
                        while (j < addressBytes.size) {
                            // Are we in the longest run of 0s?
                            if (j == longestRunOffset) {
                                // Together with the ':' the next group adds before itself, this
                                // yields "::". At offset 0 it gives "::1".
                                result.append(':')
                                j += longestRunLength
                                // If it's at the end, we need a trailing ':'.
                                if (j == 16) {
                                    result.append(':')
                                }
                            } else {
                                if (j > 0) {
                                    result.append(':')
                                }
                                // The masks undo sign extension: byte 0xfe reads as -2.
                                // toString(16) drops leading zeros, so 0x0db8 prints as "db8".
                                val group = ((addressBytes[j].toInt() shl 8) and 0xff00) or
                                    (addressBytes[j + 1].toInt() and 0xff)
                                result.append(group.toString(16))
                                j += 2
                            }
                        }
                        return result.toString()
                    } else if (addressBytes.size == 4) {
                        return address.hostAddress
                    } else {
                        throw AssertionError("Invalid IPv6 address: '$host'")
                    }
                }
            } else {
                // Hosts that IDN rejects or that contain forbidden characters yield null.
                try {
                    // Locale.US keeps lowercasing independent of the device locale. IDN.toASCII
                    // throws IllegalArgumentException for names it rejects, which the catch below
                    // turns into null.
                    val result = IDN.toASCII(host).lowercase(Locale.US)
                    if (result.isNotEmpty()) {
                        // Reject control characters, non-ASCII and forbidden code points.
                        for (i in result.indices) {
                            val c = result[i]
                            if (c <= '\u001f' ||
                                c >= '\u007f' ||
                                " #%/:?@[\\]".indexOf(c) != -1
                            ) {
                                return null // unlinkable host character
                            }
                        }
                        return result
                    }
                } catch (ignored: IllegalArgumentException) {
                    // Fall-through...
                }
            }
            return null
        }

        /**
         * Half-open range: rangeUntil(0, 3) is 0..2. An end of Int.MIN_VALUE would wrap end - 1 to
         * Int.MAX_VALUE, so it returns empty instead.
         */
        fun rangeUntil(start: Int, end: Int): IntRange = if (end > Int.MIN_VALUE) (IntRange(start, end - 1)) else IntRange.EMPTY

        /**
         * Fills each "%s" in order and leaves other '%' text alone. Example: format("a %s b %s",
         * 1) is "a 1 b %s", and format("x", 1, 2) is "x [1, 2]".
         */
        fun format(template: String, vararg args: Any?): String {
            val builder = StringBuilder(template.length + args.size * 16)
            var argIndex = 0
            var templateStart = 0
            while (argIndex < args.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(lenientToString(args[argIndex]))
                templateStart = placeholderStart + 2
                argIndex++
            }
            builder.append(template, templateStart, template.length)

            // Append any extra args in square braces.
            if (argIndex < args.size) {
                builder.append(" [")
                builder.append(lenientToString(args[argIndex++]))
                while (argIndex < args.size) {
                    builder.append(", ")
                    builder.append(lenientToString(args[argIndex++]))
                }
                builder.append(']')
            }

            return builder.toString()
        }

        /**
         * An Exception from toString() is logged and replaced by "<Class@hash threw
         * ExceptionClass>". An Error still propagates.
         */
        fun lenientToString(o: Any?): String {
            return if (o == null) {
                "null"
            } else {
                try {
                    o.toString()
                } catch (e: Exception) {
                    // Default toString() behavior - see Object.toString()
                    val objectToString = o.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(o))
                    Logger.getLogger("com.google.common.base.Strings")
                        .logp(
                            Level.WARNING,
                            "com.google.common.base.Strings",
                            "lenientToString",
                            "Exception during lenientFormat for $objectToString",
                            e)
                    "<$objectToString threw ${e.javaClass.name}>"
                }
            }
        }

        // Runs the migrations through the initializer, then every collected clean-up step,
        // rethrowing the first clean-up failure with the later ones suppressed.
        suspend fun runMigrations(list: List<Any?>, initializer: n.k) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            initializer.a(n.g_2(list, cleanUps, null))

            var exception: Throwable? = null
            // Clean-ups only run if the initializer returned. An exception from the initializer
            // skips them all.
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (t: Throwable) {
                    if (exception == null) {
                        exception = t
                    } else {
                        exception.addSuppressed(t)
                    }
                }
            }
            if (exception != null) throw exception
        }

        fun coerceIn(value: Int, min: Int, max: Int): Int {
            // An empty range throws IllegalArgumentException. Example: coerceIn(15, 0, 10) is 10.
            require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
            if (value < min) return min
            return if (value > max) max else value
        }

        /**
         * Computes C(n, r). Example: binomial(5, 2) multiplies 5, 4 and divides by 1, 2, giving
         * 10.
         */
        fun binomial(n: Int, r: Int): Int {
            // Use symmetry to reduce the number of iterations of the algorithm.
            var b = r
            // k is the smaller of r and n - r, and b is the larger. Only n - b factors are
            // multiplied.
            var k = n - r
            if (k > b) {
                val t = k
                k = b
                b = t
            }

            var result = 1
            var divisor = 1
            var i = n
            while (i > b) {
                result *= i
                if (divisor <= k) {
                    // After t factors, the product of t consecutive integers divides exactly by
                    // t!, so each division here leaves no remainder.
                    result /= divisor
                    divisor++
                }
                i--
            }
            while (divisor <= k) {
                result /= divisor
                divisor++
            }

            return result
        }

        // Parses an IPv6 literal in withColons[pos, limit); returns null if it is malformed.
        fun parseIpv6(pos: Int, withColons: String, limit: Int): InetAddress? {
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupStart = -1
            var i = pos
            while (i < limit) {
                if (b == address.size) {
                    return null // too many groups
                }

                // The "::" is counted as one zero group at once, so it always stands for at least
                // one group. compress marks the byte offset where any further zero groups are
                // inserted at the end.
                if (i + 2 <= limit && withColons.startsWith("::", i)) {
                    if (compress != -1) {
                        return null // Multiple colon-colon sequences
                    }
                    b += 2
                    compress = b
                    // A trailing "::" has nothing after it, so parsing stops before reading an
                    // empty group.
                    if (i + 2 == limit) {
                        break
                    }
                    groupStart = i + 2
                } else {
                    // Only the first group may start without a separator. A single leading ':'
                    // leaves an empty group below and yields null.
                    if (b != 0) {
                        if (withColons.startsWith(":", i)) {
                            i += 1
                        } else if (withColons.startsWith(".", i)) {
                            // An IPv4 suffix replaces the last group, which was read as hex.
                            var groupOffset = b - 2
                            val firstOffset = groupOffset
                            var start = groupStart
                            while (start < limit) {
                                if (groupOffset == address.size) {
                                    return null
                                }

                                if (groupOffset != firstOffset) {
                                    if (withColons[start] != '.') {
                                        return null
                                    }
                                    start += 1
                                }

                                var value = 0
                                var end = start
                                while (end < limit) {
                                    val c = withColons[end]
                                    if (c < '0' || c > '9') {
                                        break
                                    }

                                    // A leading zero is rejected ("01"), but a lone "0" octet is
                                    // accepted.
                                    if (value == 0 && start != end) {
                                        return null // leading zero
                                    }

                                    value = value * 10 + (c - '0')
                                    if (value > 255) {
                                        return null
                                    }

                                    end += 1
                                }

                                if (end - start == 0) {
                                    return null
                                }

                                address[groupOffset++] = value.toByte()
                                start = end
                            }
                            // Exactly four octets must be written, and the loop above only exits
                            // at limit, so the dotted quad must end the input.
                            if (groupOffset == b + 2) {
                                b += 2
                                break
                            }
                            return null
                        } else {
                            return null
                        }
                    }
                    groupStart = i
                }

                var value = 0
                i = groupStart
                while (i < limit) {
                    val hexDigit = x4.b.r(withColons[i])
                    if (hexDigit == -1) {
                        break
                    }
                    value = (value shl 4) + hexDigit
                    i += 1
                }

                val groupLength = i - groupStart
                // One to four hex digits keeps each group within 16 bits.
                if (groupLength == 0 || groupLength > 4) {
                    return null // Group is the wrong size
                }

                address[b++] = ((value ushr 8) and 0xff).toByte()
                address[b++] = (value and 0xff).toByte()
            }

            if (b != address.size) {
                if (compress == -1) {
                    return null // Address did not have the correct length, and it was not compressed.
                }

                // Example: "1::2" leaves group 1 at bytes 0-1, compress at 4 and group 2 at bytes
                // 4-5 with b = 6. The two bytes after compress move to bytes 14-15, and bytes
                // 4..13 are zeroed, giving 1:0:0:0:0:0:0:2.
                val compressLength = b - compress
                System.arraycopy(address, compress, address, address.size - compressLength, compressLength)
                Arrays.fill(address, compress, address.size - b + compress, 0.toByte())
            }

            // A 16-byte IPv4-mapped address comes back from getByAddress as a 4-byte IPv4 address.
            return InetAddress.getByAddress(address)
        }

        /**
         * A stored preference wins over manifest metadata. False when neither is set, or when the
         * lookup throws IllegalStateException.
         */
        fun isExportToBigQueryEnabled(): Boolean {
            try {
                n1.f_2.b()
            } catch (e: IllegalStateException) {
                Log.i("FirebaseMessaging",
                    "FirebaseApp has not being initialized. Device might be in direct boot mode. " +
                        "Skip exporting delivery metrics to Big Query")
                return false
            }
            val firebaseApp = n1.f_2.b()
            firebaseApp.a()
            val context = firebaseApp.a
            // First, check the flag stored in shared preferences.
            val sharedPreferences =
                context.getSharedPreferences(
                    "com.google.firebase.messaging", Context.MODE_PRIVATE)
            if (sharedPreferences.contains("export_to_big_query")) {
                return sharedPreferences.getBoolean("export_to_big_query", /* defValue= */ false)
            }
            // If not, check it from the application info's metadata.
            // First get package manager. This shouldn't be null, but just in case.
            try {
                val packageManager = context.packageManager
                if (packageManager != null) {
                    val applicationInfo =
                        packageManager.getApplicationInfo(
                            context.packageName, PackageManager.GET_META_DATA)
                    if (applicationInfo != null &&
                        applicationInfo.metaData != null &&
                        applicationInfo.metaData.containsKey("delivery_metrics_exported_to_big_query_enabled")) {
                        return applicationInfo.metaData.getBoolean(
                            "delivery_metrics_exported_to_big_query_enabled", /* defaultValue= */ false)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // Intentionally don't do anything. Just return false
            }
            return false
        }

        /**
         * Example: byte 0xff becomes "\377", and a quote becomes "\"".
         */
        fun escapeBytes(bytes: androidx.datastore.preferences.protobuf.ByteString): String {
            val builder = StringBuilder(bytes.size())
            for (i in 0 until bytes.size()) {
                val b = bytes.byteAt(i)
                when (b.toInt()) {
                    // Java does not recognize \a or \v, apparently.
                    0x07 -> builder.append("\\a")
                    '\b'.code -> builder.append("\\b")
                    '\t'.code -> builder.append("\\t")
                    '\n'.code -> builder.append("\\n")
                    0x0b -> builder.append("\\v")
                    '\u000c'.code -> builder.append("\\f")
                    '\r'.code -> builder.append("\\r")
                    '\"'.code -> builder.append("\\\"")
                    '\''.code -> builder.append("\\'")
                    '\\'.code -> builder.append("\\\\")
                    else -> {
                        // Printable ASCII, 0x20 through 0x7e, is copied as-is.
                        if (b.toInt() in ' '.code..'~'.code) {
                            builder.append(b.toInt().toChar())
                        } else {
                            builder.append('\\')
                            // Masking with 3 keeps the first octal digit within 0-3, even though a
                            // negative byte sign-extends.
                            builder.append(((b.toInt() ushr 6 and 3) + '0'.code).toChar())
                            builder.append(((b.toInt() ushr 3 and 7) + '0'.code).toChar())
                            builder.append(((b.toInt() and 7) + '0'.code).toChar())
                        }
                    }
                }
            }
            return builder.toString()
        }

        /**
         * Message order: error.message, then a string "error" field, then a short plain-text body,
         * then "HTTP <status>". A body over 300 characters, or one containing '<' or '{', never
         * becomes the message. code is "" when absent.
         */
        fun parseErrorResponse(status: Int, body: String): ApiException {
            val root = try {
                AppUtils.parseJsonObject(body)
            } catch (e: Exception) {
                // An unparseable body is treated as having no fields.
                emptyMap<String, Any?>()
            }
            val err = root["error"] as? Map<*, *>
            var code = err?.get("code") as? String ?: ""
            var message = err?.get("message") as? String
            if (message.isNullOrBlank()) message = null
            if (message == null) {
                val flat = try {
                    AppUtils.parseJsonObject(body)["error"] as? String
                } catch (e: Exception) { null }
                message = flat ?: run {
                    val t = body.trim()
                    if (t.isEmpty() || t.length > 300 || t.contains('<') || t.contains('{'))
                        "HTTP $status" else t
                }
            }
            return ApiException(status, code, message)
        }

        /**
         * Only a non-empty string id is required; null otherwise. exit_code is read only from a
         * Double, and any other type leaves it null.
         */
        fun parseSession(map: Map<String, Any?>): TermSession? {
            val id = map["id"] as? String ?: return null
            if (id.isEmpty()) return null
            return TermSession(
                id = id,
                env = map["env"] as? String ?: "",
                tool = map["tool"] as? String ?: "shell",
                dir = map["dir"] as? String ?: "",
                resume = map["resume"] as? String ?: "",
                started = map["started"] as? String ?: "",
                running = map["running"] as? Boolean ?: false,
                ended = map["ended"] as? String ?: "",
                exitCode = (map["exit_code"] as? Double)?.toInt(),
                signal = map["signal"] as? String ?: "",
                lost = map["lost"] as? Boolean ?: false,
                waiting = map["waiting"] as? Boolean ?: false,
                waitingSince = map["waiting_since"] as? String ?: "",
            )
        }

        @Throws(IOException::class)
        fun parseHandshake(session: SSLSession): w4.j_2 {
            val noCertificates = emptyList<Certificate>()
            // checkNotNull throws IllegalStateException, not IOException.
            val cipherSuiteString = checkNotNull(session.cipherSuite) { "cipherSuite == null" }
            // These suite names mean no cipher was negotiated.
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" ||
                cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = w4.f_2.b_2.c(cipherSuiteString)

            val tlsVersionString = checkNotNull(session.protocol) { "tlsVersion == null" }
            if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")
            val tlsVersion = TlsVersions.forJavaName(tlsVersionString)

            val peerCertificates =
                try {
                    val certificates = session.peerCertificates
                    if (certificates != null) x4.b.l(*certificates) else noCertificates
                } catch (e: SSLPeerUnverifiedException) {
                    noCertificates
                }
            val localCertificates = session.localCertificates?.let { x4.b.l(*it) } ?: noCertificates

            return w4.j_2(tlsVersion, cipherSuite, localCertificates) { peerCertificates }
        }

        // Counts the width combinations that come before the given element widths.
        fun countPaths(widths: IntArray, maxWidth: Int, noNarrow: Boolean): Int {
            var n = widths.sum()
            val elements = widths.size
            var value = 0
            var narrowMask = 0
            for (bar in 0 until elements - 1) {
                val barMask = 1 shl bar
                narrowMask = narrowMask or barMask
                var elmWidth = 1
                // Every smaller width tried at this position counts all the ways to fill the
                // elements after it.
                while (elmWidth < widths[bar]) {
                    val remaining = n - elmWidth
                    val barsLeft = elements - bar
                    val groups = barsLeft - 2
                    // Splitting remaining into barsLeft - 1 widths of at least 1 gives C(remaining
                    // - 1, barsLeft - 2) ways.
                    var subValue = binomial(remaining - 1, groups)
                    // narrowMask is 0 only when neither this nor any earlier element has width 1.
                    // The subtraction then drops the splits where all later widths are at least 2.
                    if (noNarrow && narrowMask == 0 && remaining - (barsLeft - 1) >= barsLeft - 1) {
                        subValue -= binomial(remaining - barsLeft, groups)
                    }
                    // Removes splits in which one of the later elements is wider than maxWidth.
                    if (barsLeft - 1 > 1) {
                        var lessValue = 0
                        for (maxElement in maxWidth + 1..remaining - groups) {
                            lessValue += binomial((remaining - maxElement) - 1, barsLeft - 3)
                        }
                        subValue -= (elements - 1 - bar) * lessValue
                    } else if (remaining > maxWidth) {
                        // With one element left it takes the whole of remaining, so that single
                        // split is invalid above maxWidth.
                        subValue--
                    }
                    value += subValue
                    elmWidth++
                    narrowMask = narrowMask and barMask.inv()
                }
                // After the loop elmWidth equals widths[bar], so n becomes the width still to
                // place.
                n -= elmWidth
            }
            return value
        }

        fun getJobStatusText(context: Context, str: String): String {
            return when (str) {
                "queued" -> context.getString(R.string.job_queued)
                "running" -> context.getString(R.string.job_running)
                "done" -> context.getString(R.string.job_done)
                "failed" -> context.getString(R.string.job_failed)
                "cancelled" -> context.getString(R.string.job_cancelled)
                "interrupted" -> context.getString(R.string.job_interrupted)
                else -> str
            }
        }

        /**
         * The returned list cannot be changed, and any change throws
         * UnsupportedOperationException.
         */
        fun singletonOf(o: Any?): List<Any?> = Collections.singletonList(o)

        fun logDeliveryMetrics(intent: Intent?) {
            if (hasAnalyticsFlag(intent)) {
                // hasAnalyticsFlag only returns true for a non-null intent.
                logScionEvent(intent!!.extras, "_nr")
            }
            // Direct-boot deliveries are never exported. The preference lookup runs last, after
            // the cheaper checks.
            val shouldUploadMetrics =
                intent != null && "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" != intent.action &&
                    isExportToBigQueryEnabled()
            if (!shouldUploadMetrics) {
                return
            }

            val transportFactory = FirebaseMessaging.n.get() as c0.e_2?
            if (transportFactory == null) {
                Log.e(
                    "FirebaseMessaging",
                    "TransportFactory is null. Skip exporting message delivery metrics to Big Query")
                return
            }

            var event: j2.d_2? = null
            if (intent != null) {
                val bundle = intent.extras ?: Bundle.EMPTY
                val ttlObject = bundle.get("google.ttl")
                // TTL is accepted as an Int or a numeric String. Anything else becomes 0.
                val ttl: Int =
                    when (ttlObject) {
                        is Int -> ttlObject
                        is String -> {
                            try {
                                ttlObject.toInt()
                            } catch (e: NumberFormatException) {
                                Log.w("FirebaseMessaging", "Invalid TTL: $ttlObject")
                                0
                            }
                        }

                        else -> 0
                    }
                var instanceId = bundle.getString("google.to")
                if (TextUtils.isEmpty(instanceId)) {
                    // Exceptions from this lookup are rethrown as RuntimeException and leave this
                    // method, since the catch below covers only the send.
                    instanceId =
                        try {
                            val firebaseApp = n1.f_2.b()
                            firebaseApp.a()
                            n1.b.b((firebaseApp.d.a(d2.f_2::class.java) as d2.e_2).c()) as String
                        } catch (e: ExecutionException) {
                            throw RuntimeException(e)
                        } catch (e: InterruptedException) {
                            throw RuntimeException(e)
                        }
                }

                val firebaseApp = n1.f_2.b()
                firebaseApp.a()
                val packageName = firebaseApp.a.packageName
                val type =
                    if (k2.c.o(bundle)) {
                        j2.b.DISPLAY_NOTIFICATION
                    } else {
                        j2.b.DATA_MESSAGE
                    }

                // A delivered priority wins. Otherwise a reduced flag of "1" means normal, else
                // the requested priority applies.
                val priorityLevel: Int =
                    run {
                        var priority = bundle.getString("google.delivered_priority")
                        if (priority == null) {
                            if ("1" == bundle.getString("google.priority_reduced")) {
                                return@run 2
                            }
                            priority = bundle.getString("google.priority")
                        }
                        when (priority) {
                            "high" -> 1
                            "normal" -> 2
                            else -> 0
                        }
                    }
                // Example: "high" maps to level 1 and then to 10, "normal" to 5, anything else to
                // 0.
                val priority = if (priorityLevel == 2) 5 else if (priorityLevel == 1) 10 else 0

                val messageId = bundle.getString("google.message_id") ?: bundle.getString("message_id") ?: ""
                val from = bundle.getString("from")
                val topic = if (from != null && from.startsWith("/topics/")) from else ""
                val collapseKey = bundle.getString("collapse_key") ?: ""
                val analyticsLabel = bundle.getString("google.c.a.m_l") ?: ""
                val composerLabel = bundle.getString("google.c.a.c_l") ?: ""

                // Order: the sender-id extra, then options.e, then the app id. An app id such as
                // "1:1234:android:ab" yields 1234, and one without the "1:" prefix is parsed
                // whole. Any failure gives 0.
                val projectNumber: Long =
                    run {
                        if (bundle.containsKey("google.c.sender.id")) {
                            try {
                                // If the value is not a String, getString returns null and
                                // parseLong throws NumberFormatException, so the fallback applies.
                                return@run java.lang.Long.parseLong(bundle.getString("google.c.sender.id"))
                            } catch (e: NumberFormatException) {
                                Log.w("FirebaseMessaging", "error parsing project number", e)
                            }
                        }
                        val defaultApp = n1.f_2.b()
                        val options = defaultApp.c_2
                        defaultApp.a()
                        val senderId = options.e
                        if (senderId != null) {
                            try {
                                return@run senderId.toLong()
                            } catch (e: NumberFormatException) {
                                Log.w("FirebaseMessaging", "error parsing sender ID", e)
                            }
                        }
                        defaultApp.a()
                        val appId = options.b
                        if (!appId.startsWith("1:")) {
                            try {
                                appId.toLong()
                            } catch (e: NumberFormatException) {
                                Log.w("FirebaseMessaging", "error parsing app ID", e)
                                0L
                            }
                        } else {
                            val parts = appId.split(":")
                            if (parts.size >= 2) {
                                val projectPart = parts[1]
                                if (projectPart.isNotEmpty()) {
                                    try {
                                        projectPart.toLong()
                                    } catch (e: NumberFormatException) {
                                        Log.w("FirebaseMessaging", "error parsing app ID", e)
                                        0L
                                    }
                                } else {
                                    0L
                                }
                            } else {
                                0L
                            }
                        }
                    }
                // Negative project numbers are sent as 0.
                val positiveProjectNumber = if (projectNumber > 0L) projectNumber else 0L
                event = j2.d_2(
                    positiveProjectNumber, messageId, instanceId, type, packageName, collapseKey,
                    priority, ttl, topic, analyticsLabel, composerLabel)
            }
            if (event != null) {
                try {
                    val productId = intent!!.getIntExtra("google.product_id", 111881503)
                    val productData = c0.b(productId)
                    val encoding = c0.c("proto")
                    val transformer = d2.h_2(5)
                    val factory = transportFactory as f0.p_2
                    val supportedEncodings = factory.a
                    if (!supportedEncodings.contains(encoding)) {
                        // This is a RuntimeException, so the catch below turns an unsupported
                        // encoding into a logged warning.
                        throw IllegalArgumentException(String.format(
                            "%s is not supported byt this factory. Supported encodings are: %s.",
                            encoding, supportedEncodings))
                    }
                    val transport = d0.c(factory.b, encoding, transformer, factory.c)
                    transport.q(c0.a_2(j2.e_2(event), productData))
                } catch (e: RuntimeException) {
                    Log.w("FirebaseMessaging", "Failed to send big query analytics payload.", e)
                }
            }
        }

        fun logScionEvent(bundle: Bundle?, eventName: String) {
            try {
                n1.f_2.b()
            } catch (e: IllegalStateException) {
                Log.e(
                    "FirebaseMessaging",
                    "Default FirebaseApp has not been initialized. Skip logging event to GA.")
                return
            }

            val internalBundle: Bundle = bundle ?: Bundle()
            val scionPayload = Bundle()

            internalBundle.getString("google.c.a.c_id")?.let {
                scionPayload.putString("_nmid", it)
            }

            internalBundle.getString("google.c.a.c_l")?.let {
                scionPayload.putString("_nmn", it)
            }

            // Label and channel are omitted when empty. Composer id and name are kept even when
            // empty.
            internalBundle.getString("google.c.a.m_l").takeIf { !TextUtils.isEmpty(it) }?.let {
                scionPayload.putString("label", it)
            }
            internalBundle.getString("google.c.a.m_c").takeIf { !TextUtils.isEmpty(it) }?.let {
                scionPayload.putString("message_channel", it)
            }

            val topic = internalBundle.getString("from")
            if (topic != null && topic.startsWith("/topics/")) {
                scionPayload.putString("_nt", topic)
            }

            // A timestamp that does not parse as Int only logs a warning, and the key is omitted.
            internalBundle.getString("google.c.a.ts")?.let {
                try {
                    scionPayload.putInt("_nmt", it.toInt())
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", e)
                }
            }

            internalBundle
                .takeIf { it.containsKey("google.c.a.udt") }
                ?.getString("google.c.a.udt")
                ?.let {
                    try {
                        scionPayload.putInt("_ndt", it.toInt())
                    } catch (e: NumberFormatException) {
                        Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", e)
                    }
                }

            val messageType =
                if (k2.c.o(internalBundle)) {
                    "display"
                } else {
                    "data" // Data message.
                }
            // The message type is added only for the "_nr" and "_nf" events.
            if ("_nr" == eventName || "_nf" == eventName) {
                scionPayload.putString("_nmc", messageType)
            }
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                Log.d("FirebaseMessaging", "Logging to scion event=$eventName scionPayload=$scionPayload")
            }
            val firebaseApp = n1.f_2.b()
            firebaseApp.a()
            if (firebaseApp.d.a(o1.a_2::class.java) != null) {
                throw ClassCastException()
            } else {
                Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing")
            }
        }

        /**
         * Returns null when id is empty or PushRelay.find returns null for the product. Addresses
         * without a string url are dropped, and pin defaults to "".
         */
        fun parseDeviceState(json: String): Server? {
            val map = AppUtils.parseJsonObject(json)
            val id = getStringOrEmpty("id", map)
            if (id.isEmpty()) return null
            val product = PushRelay
                .find(getStringOrEmpty("product", map)) ?: return null
            val pinOf: (Map<*, *>) -> String = { it["pin"] as? String ?: "" }
            val addresses = (map["addresses"] as? List<*> ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>()
                .mapNotNull { o -> (o["url"] as? String)?.let { Address(url = it, pin = pinOf(o)) } }
            return Server(
                id = id,
                product = product,
                base = getStringOrEmpty("base", map),
                nas = getStringOrEmpty("nas", map),
                user = getStringOrEmpty("user", map),
                phoneId = getStringOrEmpty("phoneId", map),
                addresses = addresses,
                lastGood = map["lastGood"] as? String,
                cert = getStringOrEmpty("cert", map),
                sign = getStringOrEmpty("sign", map),
                list = getStringOrEmpty("list", map),
                sig = getStringOrEmpty("sig", map),
                lastHost = map["lastHost"] as? String,
                relayPort = (map["relayPort"] as? Double)?.toInt() ?: 0,
                cursor = getStringOrEmpty("cursor", map),
                pushSent = map["pushSent"] as? Boolean ?: false,
                lastState = getStringOrEmpty("lastState", map),
                checkedAt = (map["checkedAt"] as? Double)?.toLong() ?: 0L,
                pairedAt = (map["pairedAt"] as? Double)?.toLong() ?: 0L,
                tiles = run {
                    // A null serialization falls back to "[]".
                    val raw = AppUtils.toJsonValue(map["tiles"] ?: kotlin.collections.emptyList<Any?>())
                        ?: "[]"
                    try {
                        val parser = JsonParser(raw)
                        parser.skipWhitespace()
                        val value = parser.readValue()
                        parser.skipWhitespace()
                        // Trailing text is rejected. Any failure while parsing tiles yields an
                        // empty tile list rather than failing the whole record.
                        if (parser.pos != raw.length) {
                            throw IllegalArgumentException("JSON: trailing text at " + parser.pos)
                        }
                        (value as? List<*>).orEmpty()
                            .filterIsInstance<Map<*, *>>()
                            .mapNotNull { m ->
                                val tId = m["id"] as? String ?: return@mapNotNull null
                                // Tiles without a string id are dropped, and title defaults to the
                                // id.
                                PinnedTile(
                                    id = tId,
                                    title = m["title"] as? String ?: tId,
                                    group = m["group"] as? String ?: "",
                                )
                            }
                    } catch (e: Exception) { kotlin.collections.emptyList() }
                },
                panelTileOff = map["panelTileOff"] as? Boolean ?: false,
            )
        }

        fun getStringOrEmpty(key: String, map: Map<*, *>): String {
            return map[key] as? String ?: ""
        }

        @Throws(IOException::class)
        fun readBytes(stream: InputStream): ByteArray {
            // available() only sizes the buffer, which is never smaller than 8192 bytes.
            val byteArrayOutputStream = ByteArrayOutputStream(maxOf(8192, stream.available()))
            val buffer = ByteArray(8192)
            var read = stream.read(buffer)
            while (read >= 0) {
                byteArrayOutputStream.write(buffer, 0, read)
                read = stream.read(buffer)
            }
            return byteArrayOutputStream.toByteArray()
        }

        fun hasAnalyticsFlag(intent: Intent?): Boolean {
            if (intent == null) {
                return false
            }
            if ("com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" == intent.action) {
                return false
            }
            val bundle = intent.extras
            // True only when the extra is exactly the string "1" and the delivery is not direct
            // boot.
            return bundle != null && "1" == bundle.getString("google.c.a.e")
        }
    }

    open fun buildClient(
        context: Context,
        looper: Looper,
        settings: d5.g_2,
        options: Any?,
        connectionCallbacks: u0.j_2,
        failureListener: u0.k
    ): u0.c {
        // Both callbacks must be v0.j_2, otherwise the cast throws ClassCastException.
        return createClient(context, looper, settings, options, connectionCallbacks as v0.j_2, failureListener as v0.j_2)
    }

    open fun createClient(
        context: Context,
        looper: Looper,
        settings: d5.g_2,
        options: Any?,
        connectionCallbacks: v0.j_2,
        failureListener: v0.j_2
    ): u0.c {
        // Subclasses that are built through buildClient must override this.
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    open fun onClosing(webSocket: w4.y_2, code: Int, reason: String) {
    }

    abstract fun onClosed(webSocket: w4.y_2, code: Int, reason: String)

    abstract fun onFailure(webSocket: j5.g_2, error: Exception, response: w4.t_2?)

    abstract fun onTextMessage(webSocket: w4.y_2, text: String)

    abstract fun onBinaryMessage(webSocket: w4.y_2, bytes: k5.k)

    abstract fun onOpen(webSocket: w4.y_2, response: w4.t_2)
}
