/*
 * Talks to a push relay over HTTPS. register posts an FCM token as JSON and returns the relay
 * token from the reply, turning failures into PairingException. unregister posts with a bearer
 * token and ignores the reply. Both read baseUrl afresh on each call and disconnect in finally.
 */
package app.relay

import app.notify.support.AppUtils
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal object PushRelay {

    /** The relay's base address: the system property "bucketcode.pushRelay" when set (so a run can
     *  point it at a stand-in server), else the code's own. */
    private val baseUrl: String get() = System.getProperty("bucketcode.pushRelay", "https://www.relay.example/rt16push/")

    /**
     * Gives null for a null or unmatched name, and the first entry if several share a value.
     */
    @JvmStatic
    fun find(name: String?): Product? =
        Product.entries.firstOrNull { it.value == name }

    @JvmStatic
    fun register(fcm: String): String {
        val connection = URL(baseUrl + "register.php").openConnection() as HttpsURLConnection

        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val body = "{\"fcm\":${AppUtils.quoteJson(fcm)}}"
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = connection.responseCode
            // For 400 and above the body comes from errorStream, which may be null, so the text
            // falls back to empty.
            val payload = if (code < 400) connection.inputStream else connection.errorStream

            val text = if (payload == null) {
                ""
            } else {
                payload.use { it.readBytes().toString(Charsets.UTF_8) }
            }

            // A 429 maps to LIMITED. Any other non-200 code, 2xx and 3xx included, maps to
            // REFUSED, keeping the body text and the code.
            if (code != 200) {
                throw PairingException(
                    if (code == 429) PairError.LIMITED else PairError.REFUSED,
                    text,
                    code
                )
            }

            // The reply must be a JSON object with a string "relay" field. A missing or non-string
            // field gives BAD_ANSWER.
            return AppUtils.parseJsonObject(text)["relay"] as? String
                ?: throw PairingException(PairError.BAD_ANSWER, "no relay token")
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    fun unregister(token: String) {
        val connection = URL(baseUrl + "unregister.php").openConnection() as HttpsURLConnection

        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Reading the response code sends the request; the answer itself is ignored.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
