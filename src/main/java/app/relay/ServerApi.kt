/*
 * Client for a relay server's JSON endpoints. Each public call builds its URL from the address
 * with trailing slashes trimmed, then the base path, then the endpoint, sends it through request,
 * and maps the parsed reply into a result object. request is the only place that opens
 * connections. Loopback URLs go over plain HTTP and carry the cookie field, while all other URLs
 * must be HTTPS and use the PinStore's socket factory and hostname verifier. acceptLanguage is
 * read on every request and cookie on loopback requests, so both lateinit fields must be assigned
 * before the first call that reads them.
 */
package app.relay

import app.http.HttpResponse
import app.messaging.PinStore
import app.messaging.SignedRemote
import app.notify.support.AppUtils
import app.pairing.PairingUtils
import app.util.parseNotification
import app.util.percentEncode
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ServerApi {

    @Volatile lateinit var cookie: String
    /** Sent as Accept-Language when not empty. */
    @Volatile lateinit var acceptLanguage: String

    /** Fetches the events after [cursor] (GET /events). */
    fun fetchEvents(address: String, base: String, trust: PinStore, token: String?, cursor: String): EventsPage {
        // An empty cursor sends no query string; otherwise the cursor is percent-encoded into the
        // after parameter.
        val query = if (cursor.isEmpty()) "" else "?after=" + percentEncode(cursor)
        val result = request("GET", address.trimEnd('/') + base + "/events" + query, trust, token, null, null)
        val data = PairingUtils.parseResponse(result)
        // A missing or non-list events value, and any entry that is not a map, is skipped instead
        // of failing the fetch.
        val rawEvents = ((data["events"] as? List<*>) ?: emptyList<Any?>()).mapNotNull { it as? Map<*, *> }
        // Entries for which parseNotification returns null are dropped, so events can be shorter
        // than rawEvents.
        val events = rawEvents.mapNotNull { parseNotification(it) }
        // Without a string cursor in the reply, the caller's cursor is kept, so the next fetch
        // repeats the same position.
        val next = data["cursor"] as? String ?: cursor
        // Only events of type addresses that carry both a list string and a sig string become
        // SignedText; the others yield nothing here.
        val signed = rawEvents.mapNotNull { event ->
            if (event["type"] != "addresses") return@mapNotNull null
            val list = event["list"] as? String ?: return@mapNotNull null
            val sig = event["sig"] as? String ?: return@mapNotNull null
            SignedText(list, sig)
        }
        return EventsPage(ArrayList(events), next, ArrayList(signed))
    }

    @Throws(PairingException::class)
    fun pair(address: String, base: String, trust: PinStore, code: String, name: String,
             key: ByteArray?, hw: String): Paired {
        // The key and hw fields are added only when a key is given, so hw is not sent without a
        // key; the key bytes are base64url encoded before quoting.
        val extra = if (key != null)
            ",\"key\":${AppUtils.quoteJson(RelayUtil.base64UrlEncode(key))},\"hw\":${AppUtils.quoteJson(hw)}"
        else ""
        val json = "{\"code\":${AppUtils.quoteJson(code)},\"name\":${AppUtils.quoteJson(name)}$extra}"
        val result = request("POST", address.trimEnd('/') + base + "/pair",
            trust, null, json.toByteArray(Charsets.UTF_8), "application/json")
        val data = PairingUtils.parseResponse(result)
        // A missing or unrecognised product fails pairing with OTHER_PRODUCT before any required
        // field is read.
        val product = PushRelay.find(data["product"] as? String)
            ?: throw PairingException(PairError.OTHER_PRODUCT)
        return Paired(
            PairingUtils.getRequiredString("token", data),
            PairingUtils.getRequiredString("id", data),
            PairingUtils.getRequiredString("user", data),
            PairingUtils.getRequiredString("name", data),
            PairingUtils.getRequiredString("nas", data),
            PairingUtils.parseAddresses(data),
            data["start"] as? String ?: "/",
            product,
            PairingUtils.parseSignedRemote(data),
        )
    }

    /** Posts a malformed body to /pair; true when the server answers with one of the known
     *  rejection reasons (400 "body", 403 "lan", 429 "limited"). */
    fun isPairRejected(address: String, base: String, trust: PinStore): Boolean {
        // The body "{" is not valid JSON, so the server should answer with an error. The 5000 ms
        // timeout applies to reading, and request also caps the connect timeout at 5000.
        val probe = request("POST", address.trimEnd('/') + base + "/pair",
            trust, null, "{".toByteArray(Charsets.UTF_8), "application/json", timeout = 5000)
        // The reply is parsed directly rather than through parseResponse, so the status and reason
        // can be inspected for any code.
        val data = try {
            AppUtils.parseJsonObject(probe.body.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            emptyMap<Any?, Any?>()
        }
        val reason = (data["reason"] as? String).orEmpty()
        // Code and reason must match as pairs; for example, 403 with reason body gives false.
        return (probe.code == 400 && reason == "body") || (probe.code == 403 && reason == "lan")
            || (probe.code == 429 && reason == "limited")
    }

    fun registerPush(address: String, base: String, trust: PinStore, token: String?,
                     p256dh: String, auth: String, relay: String) {
        val pushJson = "{\"p256dh\":${AppUtils.quoteJson(p256dh)},\"auth\":${AppUtils.quoteJson(auth)},\"relay\":${AppUtils.quoteJson(relay)}}"
        val body = pushJson.toByteArray(Charsets.UTF_8)
        val result = request("POST", address.trimEnd('/') + base + "/push",
            trust, token, body, "application/json")
        // The parsed reply is discarded; only the parseResponse call on the result remains.
        PairingUtils.parseResponse(result)
    }

    fun fetchStatus(address: String, base: String, trust: PinStore, token: String?): StatusDoc {
        val path = address.trimEnd('/') + base + "/status"
        val result = request("GET", path, trust, token, null, null)
        val data = PairingUtils.parseResponse(result)

        @Suppress("UNCHECKED_CAST")
        val rawItems = (data["items"] as? List<Any?>)?.mapNotNull { it as? Map<String, Any?> }.orEmpty()
        val items = rawItems.mapNotNull { item ->
            val id = (item["id"] as? String).orEmpty()
            val title = (item["title"] as? String).orEmpty()
            if (id.isEmpty() || title.isEmpty()) return@mapNotNull null
            // Any state other than ok or error, including a missing one, maps to WARN.
            val state = when (item["state"]) {
                "ok" -> Severity.OK
                "error" -> Severity.ERROR
                else -> Severity.WARN
            }
            StatusItem(id, title, state, (item["detail"] as? String).orEmpty())
        }

        // An action needs an id of at most 200 chars, a title and a confirmation; repeated ids are dropped.
        val seenIds = HashSet<String>()
        val actions = ((data["actions"] as? List<Any?>) ?: emptyList<Any?>())
            .mapNotNull { it as? Map<String, Any?> }
            .mapNotNull { action ->
                val actionId = (action["id"] as? String).orEmpty()
                val title = (action["title"] as? String).orEmpty()
                val confirm = (action["confirm"] as? String).orEmpty()
                // Because || short-circuits, seenIds.add runs only for otherwise valid actions. An
                // invalid action never reserves its id, and the first valid action with a given id
                // wins.
                if (actionId.isEmpty() || actionId.length > 200 || title.isEmpty() || confirm.isEmpty()
                    || !seenIds.add(actionId)) return@mapNotNull null
                StatusAction(actionId, title, confirm)
            }

        return StatusDoc(
            (data["product"] as? String).orEmpty(),
            (data["version"] as? String).orEmpty(),
            (data["nas"] as? String).orEmpty(),
            (data["ts"] as? Double)?.toLong() ?: 0L,
            ArrayList(items),
            ArrayList(actions),
        )
    }

    /** Registers this device's key (POST /key) and returns the signed certificate from the response. */
    fun registerKey(address: String, base: String, trust: PinStore, token: String?,
                    key: ByteArray, hw: String): SignedRemote? {
        // Same key and hw encoding as pair, but both fields are always present here.
        val body = "{\"key\":${AppUtils.quoteJson(RelayUtil.base64UrlEncode(key))},\"hw\":${AppUtils.quoteJson(hw)}}"
            .toByteArray(Charsets.UTF_8)
        val result = request("POST", address.trimEnd('/') + base + "/key",
            trust, token, body, "application/json")
        return PairingUtils.parseSignedRemote(PairingUtils.parseResponse(result))
    }

    /** Requests a session for the bearer token (POST /session). */
    @Throws(PairingException::class)
    fun createSession(address: String, base: String, trust: PinStore, token: String?): Session {
        val result = request("POST", address.trimEnd('/') + base + "/session",
            trust, token, ByteArray(0), "application/json")
        val data = PairingUtils.parseResponse(result)
        return Session(
            PairingUtils.getRequiredString("cookie", data),
            PairingUtils.getRequiredString("session", data),
            (data["days"] as? Double)?.toInt() ?: 30,
            PairingUtils.getRequiredString("user", data),
            PairingUtils.parseAddresses(data),
            data["start"] as? String ?: "/",
            PairingUtils.parseSignedRemote(data))
    }

    /** Probes /remote: 401 gives false, 200 or 409 gives true, anything else null (no verdict). */
    fun probeRemote(address: String, base: String, trust: PinStore, token: String?): Boolean? {
        return try {
            // The positional 5000 is the timeout, which shortens the read wait from the default
            // 30000.
            val result = request("GET", address.trimEnd('/') + base + "/remote", trust, token, null, null, 5000)
            when (result.code) {
                401 -> false
                200, 409 -> true
                else -> null
            }
        } catch (e: PairingException) {
            // A failed loopback address counts as off; any other failed address gives no verdict.
            if (isLoopbackUrl(address)) false else null
        }
    }

    /** Sends one request: HTTPS with the pinned trust, or plain HTTP to a loopback URL. */
    @JvmOverloads
    fun request(method: String, url: String, trust: PinStore, token: String?,
                body: ByteArray?, contentType: String?, timeout: Int = 30000,
                accept: String = "application/json", rethrowIo: Boolean = false): HttpResponse {
        // Loopback URLs use plain HTTP and send the session cookie instead of a pinned certificate.
        val loopback = isLoopbackUrl(url)
        val connection =
            if (loopback) {
                (URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                    setRequestProperty("Cookie", cookie)
                }
            } else {
                val httpsConnection = (URL(url).openConnection(Proxy.NO_PROXY) as? HttpsURLConnection)
                    ?: throw PairingException(PairError.REFUSED, "not https")
                httpsConnection.sslSocketFactory = trust.sslSocketFactory
                httpsConnection.hostnameVerifier = trust.hostnameVerifier
                httpsConnection
            }

        try {
            // The connect wait is capped at 5000 ms while reading uses the full timeout; the
            // default 30000 gives 5000 for connect and 30000 for read.
            connection.connectTimeout = minOf(timeout, 5000)
            connection.readTimeout = timeout
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx status comes back as the response code instead
            // of leading to another host.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", accept)
            if (acceptLanguage.isNotEmpty())
                connection.setRequestProperty("Accept-Language", acceptLanguage)
            // A null token sends no Authorization header.
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            contentType?.let { connection.setRequestProperty("Content-Type", it) }
            if (body != null) {
                connection.doOutput = true
                // use closes the output stream even if the write fails.
                connection.outputStream.use { it.write(body) }
            }

            // Reading responseCode performs the exchange, so any connect or TLS failure surfaces
            // here as an IOException.
            val code = connection.responseCode
            // Codes of 400 and above are read from errorStream; a null stream yields an empty byte
            // array rather than an error.
            val bytes = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            // HttpURLConnection lists the status line under a null key, which is filtered out; for
            // repeated headers only the first value is kept.
            val headers = connection.headerFields.entries
                .filter { it.key != null }
                .associate { it.key!! to it.value.firstOrNull().orEmpty() }
            return HttpResponse(code, bytes, headers)
        } catch (e: PairingException) {
            // Caught before IOException so that a PairingException raised inside the try passes
            // out unchanged.
            throw e
        } catch (e: IOException) {
            // With rethrowIo set, the raw IOException reaches the caller instead of being
            // converted.
            if (rethrowIo) throw e
            // A pin mismatch somewhere in the first 12 causes is reported as a certificate fault.
            val mismatch = generateSequence<Throwable>(e) { it.cause }.take(12)
                .filterIsInstance<PinMismatchException>().firstOrNull()
            val fingerprint = mismatch?.fingerprint
            if (fingerprint != null)
                throw PairingException(PairError.CERTIFICATE, fingerprint)
            // Any other I/O failure becomes UNREACHABLE, with the exception message or empty text.
            throw PairingException(PairError.UNREACHABLE, e.message ?: "")
        } finally {
            // Runs on every path, including the rethrows above.
            connection.disconnect()
        }
    }

    companion object {
        @JvmField
        val loopbackPattern = Regex("^http://(127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):\\d{1,5}(/.*)?$")
        @JvmField
        val hostPortPattern = Regex("^(\\[[^\\]@]+\\]|[^:@\\[\\]]+)(?::(\\d+))?$")

        private val activeContentTypes = hashSetOf(
            "application/json",
            "application/javascript",
            "application/xhtml+xml",
            "application/xml",
            "application/manifest+json",
            "application/wasm",
            "font/woff2",
            "font/woff")

        /** True for plain-HTTP URLs with a port whose host is an IPv4 address in 127.0.0.0/8. */
        @JvmStatic
        fun isLoopbackUrl(url: String): Boolean =
            loopbackPattern.matchEntire(url)?.groupValues?.get(1)
                ?.let { RelayUtil.parseIpAddress(it)?.let { octets -> octets.size == 4 && octets[0] == 127 } } == true
    }
}
