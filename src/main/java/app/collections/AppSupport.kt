/*
 * Holds stateless helpers in a companion object, exposed to Java callers through @JvmStatic, and
 * gives the terminal WebSocket listeners a base class whose callbacks do nothing. The helpers form
 * small groups. For host text, normalizeHost calls parseIpv6 and then prints the 16 bytes back in
 * compressed form. For strings, format passes each argument through lenientToString, and
 * escapeBytes writes C-style escapes. For integer math, binomial feeds countPaths. For JSON,
 * already-parsed maps or JSON text become ApiException, TermSession and Server values. No helper
 * keeps state between calls, so they need no call order.
 */
package app.collections

import android.content.Context
import android.content.Intent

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

import app.notify.support.AppUtils

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.immutableListOf
import okhttp3.internal.parseHexDigit
import okio.ByteString

/**
 * The Kotlin half of the helper namespace (the companion; HttpUtils is the Java half) and the base of
 * the terminal WebSocket listeners: an okhttp3.WebSocketListener whose callbacks do nothing here.
 */
abstract class AppSupport : WebSocketListener() {
    companion object {
        /**
         * Keeps the direction of the range and replaces only the size of its step. For example, 10
         * downTo 1 (step -1) with step 3 gives 10, 7, 4, 1, and 1..10 with step 3 gives 1, 4, 7,
         * 10.
         */
        @JvmStatic fun withStep(range: IntRange, step: Int): IntProgression {
            require(step > 0) { "Step must be positive, was: $step." }
            // A positive step is given its sign here so that a descending range stays descending.
            val newStep = if (range.step > 0) step else -step
            return IntProgression.fromClosedRange(range.first, range.last, newStep)
        }

        /**
         * Returns a canonical host string, or null when the host cannot be used. Text with a colon
         * is treated as an IPv6 literal, with or without brackets. Any other text goes through IDN
         * to ASCII, is lower-cased and has its characters checked.
         */
        @JvmStatic fun normalizeHost(host: String): String? {
            if (host.contains(":")) {
                val address: InetAddress? = if (host.startsWith("[") && host.endsWith("]")) {
                    // The bracket characters are excluded by parsing only between index 1 and
                    // length - 1, so "[::1]" and "::1" give the same bytes.
                    parseIpv6(1, host, host.length - 1)
                } else {
                    parseIpv6(0, host, host.length)
                }
                // A null address means parseIpv6 rejected the text, and control falls to the final
                // return null.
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
                                var currentRunOffset = i
                                while (currentRunOffset < 16 &&
                                    addressBytes[currentRunOffset].toInt() == 0 &&
                                    addressBytes[currentRunOffset + 1].toInt() == 0) {
                                    currentRunOffset += 2
                                }
                                val currentRunLength = currentRunOffset - i
                                // The comparison is strictly greater, so when two zero runs are
                                // equally long the first one is compressed. For example,
                                // 2001:db8:0:0:1:0:0:1 becomes 2001:db8::1:0:0:1. A single zero
                                // group (2 bytes) is never compressed.
                                if (currentRunLength > longestRunLength && currentRunLength >= 4) {
                                    longestRunOffset = i
                                    longestRunLength = currentRunLength
                                }
                                // Jumps past the group that ended the run. After an empty run this
                                // simply moves on to the next group, so every group is visited
                                // once.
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
                                // For ::1 the run starts at 0 and is 14 bytes long. This branch
                                // writes ':', j jumps to 14, and the else branch then writes ':'
                                // and "1", which gives "::1".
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
                                // Both bytes are masked because Kotlin bytes are signed. Without
                                // the masks a byte such as 0xff would sign-extend and spoil the
                                // group.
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
                    // IDN.toASCII throws IllegalArgumentException on labels it rejects, and the
                    // catch below turns that into a null result. For example, "Example.COM"
                    // becomes "example.com".
                    val result = IDN.toASCII(host).lowercase(Locale.US)
                    if (result.isNotEmpty()) {
                        // Reject control characters, non-ASCII and forbidden code points.
                        for (i in result.indices) {
                            val c = result[i]
                            // Allows only printable ASCII and rejects space and the characters
                            // listed here. An empty result also falls through to null.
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
         * Builds the half-open range start until end. For example, (0, 3) gives 0..2. When end is
         * Int.MIN_VALUE, end - 1 would wrap around, so an empty range is returned instead.
         */
        @JvmStatic fun rangeUntil(start: Int, end: Int): IntRange = if (end > Int.MIN_VALUE) IntRange(start, end - 1) else IntRange.EMPTY

        /**
         * Fills each "%s" in order with one argument. Other % sequences are copied as they are.
         * Spare "%s" tokens stay in the text, and spare arguments are added in brackets. For
         * example, format("a %s", 1, 2, 3) gives "a 1 [2, 3]", and format("%s + %s", 1) gives "1 +
         * %s".
         */
        @JvmStatic fun format(template: String, vararg args: Any?): String {
            // The starting size is only a guess that allows 16 characters for each argument. The
            // builder grows if it needs more.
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
                // The search restarts after the two placeholder characters, so text that an
                // argument inserts is never searched for "%s".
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
         * Never throws when toString() fails. It logs a warning and returns a marker built from
         * the class name and the identity hash instead.
         */
        @JvmStatic fun lenientToString(o: Any?): String {
            return if (o == null) {
                "null"
            } else {
                try {
                    o.toString()
                } catch (e: Exception) {
                    // Default toString() behavior - see Object.toString()
                    val objectToString = o.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(o))
                    // Logs under this fixed logger name, so the level of these warnings is set
                    // through that name.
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

        /**
         * Clamps value into min..max, for example (15, 0, 10) gives 10. It throws
         * IllegalArgumentException when min > max.
         */
        @JvmStatic fun coerceIn(value: Int, min: Int, max: Int): Int {
            require(min <= max) { "Cannot coerce value to an empty range: maximum $max is less than minimum $min." }
            if (value < min) return min
            return if (value > max) max else value
        }

        /**
         * Computes n choose r using only Int arithmetic. It multiplies the falling product of n
         * down to the larger of r and n - r, and divides by 1, 2, ... up to the smaller one as it
         * goes.
         */
        @JvmStatic fun binomial(n: Int, r: Int): Int {
            // Use symmetry to reduce the number of iterations of the algorithm.
            var b = r
            // After the swap, k holds the smaller of r and n - r, so the loop runs at most min(r,
            // n - r) divisions. Because of the symmetry, binomial(10, 8) does the same work as
            // binomial(10, 2).
            var k = n - r
            if (k > b) {
                val t = k
                k = b
                b = t
            }

            var result = 1
            var divisor = 1
            var i = n
            // Each division is exact, because after j multiplications the product of j consecutive
            // integers is divisible by j!. For (5, 2): result is 5, 5/1, 20, 20/2 = 10.
            while (i > b) {
                result *= i
                if (divisor <= k) {
                    result /= divisor
                    divisor++
                }
                i--
            }
            // Finishes any divisions left over when fewer multiplications ran than divisors are
            // needed.
            while (divisor <= k) {
                result /= divisor
                divisor++
            }

            return result
        }

        // Parses an IPv6 literal in withColons[pos, limit); returns null if it is malformed.
        @JvmStatic fun parseIpv6(pos: Int, withColons: String, limit: Int): InetAddress? {
            // Writes groups into address using b as the byte cursor. compress records where "::"
            // stood, and groupStart marks where the current group's digits begin. After the loop,
            // the groups behind "::" are shifted to the end of the array.
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupStart = -1
            var i = pos
            while (i < limit) {
                if (b == address.size) {
                    return null // too many groups
                }

                // A "::" reserves one zero group by adding 2 to b before compress is recorded. For
                // 1::2 this gives compress = 4, with bytes 2 and 3 left at zero.
                if (i + 2 <= limit && withColons.startsWith("::", i)) {
                    if (compress != -1) {
                        return null // Multiple colon-colon sequences
                    }
                    b += 2
                    compress = b
                    if (i + 2 == limit) {
                        break
                    }
                    groupStart = i + 2
                } else {
                    // A single ':' separator is accepted only after a group. A leading ':' reaches
                    // the hex reader with no digits, and the group-length check rejects it.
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

                                    // Rejects a leading zero such as "01". "0" alone is still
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
                            // The IPv4 part must be exactly four octets, filling the two bytes of
                            // the group that was replaced plus one more group. Any other count
                            // returns null.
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

                // Hex digits are read until the first character that is not hex. That character is
                // dealt with at the top of the next pass as ':' or '.', or the text is rejected.
                var value = 0
                i = groupStart
                while (i < limit) {
                    val hexDigit = withColons[i].parseHexDigit()
                    if (hexDigit == -1) {
                        break
                    }
                    value = (value shl 4) + hexDigit
                    i += 1
                }

                val groupLength = i - groupStart
                // Accepts 1 to 4 hex digits, so "12345::" and an empty group are both rejected.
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

                // For 1::2 the loop ends with b = 6 and compress = 4. Bytes 4 and 5 move to 14 and
                // 15, and bytes 4 to 13 are zeroed, which gives 1:0:0:0:0:0:0:2.
                val compressLength = b - compress
                System.arraycopy(address, compress, address, address.size - compressLength, compressLength)
                Arrays.fill(address, compress, address.size - b + compress, 0.toByte())
            }

            return InetAddress.getByAddress(address)
        }

        /**
         * Turns bytes into text using C-style escapes. Printable ASCII passes through, named
         * control characters and quotes get backslash letters, and all other bytes become a
         * backslash and three octal digits.
         */
        @JvmStatic fun escapeBytes(bytes: ByteString): String {
            val builder = StringBuilder(bytes.size)
            for (i in 0 until bytes.size) {
                val b = bytes[i]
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
                        if (b.toInt() in ' '.code..'~'.code) {
                            builder.append(b.toInt().toChar())
                        } else {
                            builder.append('\\')
                            // The masks remove sign extension from negative bytes. For example,
                            // 0x80 is -128 as an Int, and it still gives \200. 0xff gives \377.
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
         * Accepts three error body shapes. The first is an object under "error" with "code" and
         * "message". The second is a plain "error" string. The third is the raw body used as the
         * message. A missing code becomes "".
         */
        @JvmStatic fun parseErrorResponse(status: Int, body: String): ApiException {
            val root = try {
                AppUtils.parseJsonObject(body)
            } catch (e: Exception) {
                emptyMap<String, Any?>()
            }
            val err = root["error"] as? Map<*, *>
            var code = err?.get("code") as? String ?: ""
            var message = err?.get("message") as? String
            // A blank message is treated as missing, so the fallbacks below are tried.
            if (message.isNullOrBlank()) message = null
            if (message == null) {
                // Parses the body a second time to try the flat string shape. A parse failure
                // gives null here, as it did above.
                val flat = try {
                    AppUtils.parseJsonObject(body)["error"] as? String
                } catch (e: Exception) { null }
                message = flat ?: run {
                    val trimmed = body.trim()
                    // The raw body is used only when it is short and does not look like HTML or
                    // JSON. For example, status 502 with an HTML page gives "HTTP 502".
                    if (trimmed.isEmpty() || trimmed.length > 300 || trimmed.contains('<') || trimmed.contains('{'))
                        "HTTP $status" else trimmed
                }
            }
            return ApiException(status, code, message)
        }

        @JvmStatic fun parseSession(map: Map<String, Any?>): TermSession? {
            val id = map["id"] as? String ?: return null
            if (id.isEmpty()) return null
            // A session needs a non-empty string id, and every other field has a default. tool
            // defaults to "shell". exit_code is accepted only as a Double and is truncated to Int,
            // so any other type leaves it null.
            return TermSession(
                id,
                map["env"] as? String ?: "",
                map["tool"] as? String ?: "shell",
                map["dir"] as? String ?: "",
                map["resume"] as? String ?: "",
                map["started"] as? String ?: "",
                map["running"] as? Boolean ?: false,
                map["ended"] as? String ?: "",
                (map["exit_code"] as? Double)?.toInt(),
                map["signal"] as? String ?: "",
                map["lost"] as? Boolean ?: false,
                map["waiting"] as? Boolean ?: false,
                map["waiting_since"] as? String ?: "",
            )
        }

        /**
         * Builds an okhttp Handshake from a finished SSLSession. A null cipher suite or protocol
         * makes checkNotNull throw IllegalStateException. The NULL cipher suites and the protocol
         * "NONE" are reported as IOException.
         */
        @Throws(IOException::class)
        @JvmStatic fun parseHandshake(session: SSLSession): Handshake {
            val noCertificates = emptyList<Certificate>()
            val cipherSuiteString = checkNotNull(session.cipherSuite) { "cipherSuite == null" }
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" ||
                cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)

            val tlsVersionString = checkNotNull(session.protocol) { "tlsVersion == null" }
            if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")
            val tlsVersion = TlsVersion.forJavaName(tlsVersionString)

            // A session whose peer is not verified throws SSLPeerUnverifiedException. That case is
            // treated as having no peer certificates rather than as a failure.
            val peerCertificates =
                try {
                    val certificates = session.peerCertificates
                    if (certificates != null) immutableListOf(*certificates) else noCertificates
                } catch (e: SSLPeerUnverifiedException) {
                    noCertificates
                }
            val localCertificates = session.localCertificates?.let { immutableListOf(*it) } ?: noCertificates

            return Handshake.get(tlsVersion, cipherSuite, peerCertificates, localCertificates)
        }

        // Counts the width combinations that come before the given element widths.
        @JvmStatic fun countPaths(widths: IntArray, maxWidth: Int, noNarrow: Boolean): Int {
            // n holds the total width still to be shared out among this element and the ones after
            // it. It shrinks by each element's actual width once that element is done.
            var n = widths.sum()
            val elements = widths.size
            var value = 0
            var narrowMask = 0
            // The last element is skipped, because its width is fixed by whatever total remains.
            for (bar in 0 until elements - 1) {
                val barMask = 1 shl bar
                narrowMask = narrowMask or barMask
                var elmWidth = 1
                // Counts every arrangement in which this element is narrower than its actual width
                // and the remaining elements share the rest. Those arrangements come before the
                // given widths.
                while (elmWidth < widths[bar]) {
                    val remaining = n - elmWidth
                    val barsLeft = elements - bar
                    val groups = barsLeft - 2
                    // This is the number of ways to split remaining among barsLeft - 1 elements,
                    // each at least 1 wide. For example, widths [2, 1] give remaining 2, groups 0
                    // and subValue 1, so [1, 2] is the one arrangement before it.
                    var subValue = binomial(remaining - 1, groups)
                    // narrowMask is 0 only when no earlier element and not the current candidate
                    // has width 1. In that case, when noNarrow is set, the splits where every
                    // remaining element is at least 2 are subtracted, using binomial(remaining -
                    // barsLeft, groups).
                    if (noNarrow && narrowMask == 0 && remaining - (barsLeft - 1) >= barsLeft - 1) {
                        subValue -= binomial(remaining - barsLeft, groups)
                    }
                    // Takes away splits where one of the remaining elements is wider than
                    // maxWidth. This is counted for each possible over-wide value and multiplied
                    // by the number of positions it could occupy.
                    if (barsLeft - 1 > 1) {
                        var lessValue = 0
                        for (maxElement in maxWidth + 1..remaining - groups) {
                            lessValue += binomial((remaining - maxElement) - 1, barsLeft - 3)
                        }
                        subValue -= (elements - 1 - bar) * lessValue
                    } else if (remaining > maxWidth) {
                        // With only one element left, its width equals remaining, so exactly one
                        // split is invalid when remaining is over maxWidth.
                        subValue--
                    }
                    value += subValue
                    elmWidth++
                    narrowMask = narrowMask and barMask.inv()
                }
                // When the loop ends, elmWidth equals this element's actual width, so n keeps only
                // the width left for the later elements.
                n -= elmWidth
            }
            return value
        }

        /**
         * Maps a known job state to its localized label. Any other state string is returned
         * unchanged.
         */
        @JvmStatic fun getJobStatusText(context: Context, state: String): String {
            return when (state) {
                "queued" -> context.getString(R.string.job_queued)
                "running" -> context.getString(R.string.job_running)
                "done" -> context.getString(R.string.job_done)
                "failed" -> context.getString(R.string.job_failed)
                "cancelled" -> context.getString(R.string.job_cancelled)
                "interrupted" -> context.getString(R.string.job_interrupted)
                else -> state
            }
        }

        /**
         * Returns an immutable list of exactly one element, and null is allowed as that element.
         */
        @JvmStatic fun singletonOf(o: Any?): List<Any?> = Collections.singletonList(o)

        /**
         * Returns null when the JSON has no non-empty id or when PushRelay.find gives no product.
         * Missing strings become "", missing numbers become 0, and missing flags become false.
         * lastGood and lastHost stay null instead.
         */
        @JvmStatic fun parseServer(json: String): Server? {
            val map = AppUtils.parseJsonObject(json)
            val id = getStringOrEmpty("id", map)
            if (id.isEmpty()) return null
            val product = PushRelay
                .find(getStringOrEmpty("product", map)) ?: return null
            val pinOf: (Map<*, *>) -> String = { it["pin"] as? String ?: "" }
            // Entries that are not objects, or that have no string url, are dropped. A missing pin
            // becomes "".
            val addresses = (map["addresses"] as? List<*> ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>()
                .mapNotNull { entry -> (entry["url"] as? String)?.let { Address(it, pinOf(entry)) } }
            return Server(
                id,
                product,
                getStringOrEmpty("base", map),
                getStringOrEmpty("nas", map),
                getStringOrEmpty("user", map),
                getStringOrEmpty("phoneId", map),
                addresses,
                map["lastGood"] as? String,
                getStringOrEmpty("cert", map),
                getStringOrEmpty("sign", map),
                getStringOrEmpty("list", map),
                getStringOrEmpty("sig", map),
                map["lastHost"] as? String,
                (map["relayPort"] as? Double)?.toInt() ?: 0,
                getStringOrEmpty("cursor", map),
                map["pushSent"] as? Boolean ?: false,
                getStringOrEmpty("lastState", map),
                (map["checkedAt"] as? Double)?.toLong() ?: 0L,
                (map["pairedAt"] as? Double)?.toLong() ?: 0L,
                run {
                    // The tiles value is turned back into JSON text and read again with
                    // JsonParser. Any exception, including trailing text after the value, gives an
                    // empty tile list instead of failing the whole server.
                    val raw = AppUtils.toJsonValue(map["tiles"] ?: kotlin.collections.emptyList<Any?>())
                        ?: "[]"
                    try {
                        val parser = JsonParser(raw)
                        parser.skipWhitespace()
                        val value = parser.readValue()
                        parser.skipWhitespace()
                        if (parser.pos != raw.length) {
                            throw IllegalArgumentException("JSON: trailing text at " + parser.pos)
                        }
                        (value as? List<*>).orEmpty()
                            .filterIsInstance<Map<*, *>>()
                            .mapNotNull { tile ->
                                val tileId = tile["id"] as? String ?: return@mapNotNull null
                                // A tile needs a string id. The title falls back to that id, and
                                // the group falls back to "".
                                PinnedTile(
                                    tileId,
                                    tile["title"] as? String ?: tileId,
                                    tile["group"] as? String ?: "",
                                )
                            }
                    } catch (e: Exception) { kotlin.collections.emptyList() }
                },
                map["panelTileOff"] as? Boolean ?: false,
            )
        }

        /**
         * A missing key, or a value that is not a String, gives "".
         */
        @JvmStatic fun getStringOrEmpty(key: String, map: Map<*, *>): String {
            return map[key] as? String ?: ""
        }

        /**
         * Reads until end of stream and returns every byte read. It does not close the stream, so
         * the caller keeps that duty.
         */
        @Throws(IOException::class)
        @JvmStatic fun readBytes(stream: InputStream): ByteArray {
            // available() is used only to size the first buffer, with 8192 as the smallest size.
            // The copy loop does not depend on it being accurate.
            val output = ByteArrayOutputStream(maxOf(8192, stream.available()))
            val buffer = ByteArray(8192)
            var read = stream.read(buffer)
            while (read >= 0) {
                output.write(buffer, 0, read)
                read = stream.read(buffer)
            }
            return output.toByteArray()
        }

        /**
         * Returns true only for a non-null intent whose "google.c.a.e" string extra equals "1".
         */
        @JvmStatic fun hasAnalyticsFlag(intent: Intent?): Boolean {
            if (intent == null) {
                return false
            }
            // Intents with this action always return false, whatever extras they carry.
            if ("com.google.firebase.messaging.RECEIVE_DIRECT_BOOT" == intent.action) {
                return false
            }
            val bundle = intent.extras
            return bundle != null && "1" == bundle.getString("google.c.a.e")
        }
    }

    /**
     * Every callback here is empty, so a subclass overrides only the events it handles and ignores
     * the rest.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {}

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

    override fun onMessage(webSocket: WebSocket, text: String) {}

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

    override fun onOpen(webSocket: WebSocket, response: Response) {}
}
