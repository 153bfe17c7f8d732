/*
 * Provides static helpers for base64url coding, mapping network exceptions to a ProbeOutcome, host
 * and IP literal parsing, private and routable address tests, and reading a signed JSON address
 * list. verifyAndParse decodes the detached signature and checks it over the exact body with
 * verifySignature, and only then hands the body to parseRemoteInfo. parseIpAddress and
 * parseIpv6Bytes call each other for IPv6 text that ends in a dotted IPv4 part, and isRoutableHost
 * tests their byte arrays. addCandidate filters hosts through isRoutableHost and drops duplicates
 * through a set the caller shares across calls.
 */
package app.relay;

import app.callbacks.ConsumerHandler;
import app.notify.support.AppUtils;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class RelayUtil {
    /**
     * Both patterns gate parseRemoteInfo: pinPattern is applied to the pin and namePattern to the
     * lower-cased name, and a mismatch rejects the whole document.
     */
    public static final Regex pinPattern = new Regex("");
    public static final Regex namePattern = new Regex("");

    /**
     * Uses the URL-safe alphabet with padding dropped, so 1 byte encodes to 2 characters and 3
     * bytes to 4; base64UrlDecode reverses it.
     */
    public static String base64UrlEncode(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "");
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
        return encoded;
    }

    public static byte[] base64UrlDecode(String text) {
        byte[] bytes;
        Intrinsics.checkNotNullParameter(text, "");
        try {
            // Surrounding whitespace and any trailing '=' are removed before decoding, so padded
            // and unpadded input both decode; any decoder error yields null rather than an
            // exception.
            bytes = Base64.getUrlDecoder().decode(StringsKt.trimEnd(StringsKt.trim((CharSequence) text).toString(), '='));
        } catch (Exception ignored) {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Walks up to 12 links of the exception chain and picks one outcome by fixed priority, each
     * test scanning the whole list before the next runs: pin mismatch, unknown host, no route,
     * socket timeout, then SocketException message keywords, else REFUSED. A chain holding both a
     * SocketTimeoutException and an UnknownHostException therefore yields NOT_FOUND, not
     * NO_ANSWER.
     */
    public static ProbeOutcome classifyError(Exception error) {
        Sequence causesSeq = SequencesKt.generateSequence(error, new ConsumerHandler(14));
        // The first 12 causes are looked at, as in ServerApi.request.
        List causes = SequencesKt.toList(SequencesKt.take(causesSeq, 12));
        if (!causes.isEmpty()) {
            Iterator causeIterator = causes.iterator();
            while (causeIterator.hasNext()) {
                if (((Throwable) causeIterator.next()) instanceof PinMismatchException) {
                    return ProbeOutcome.OTHER_CERT;
                }
            }
        }
        if (!causes.isEmpty()) {
            Iterator causeIterator = causes.iterator();
            while (causeIterator.hasNext()) {
                if (((Throwable) causeIterator.next()) instanceof UnknownHostException) {
                    return ProbeOutcome.NOT_FOUND;
                }
            }
        }
        if (!causes.isEmpty()) {
            Iterator causeIterator = causes.iterator();
            while (causeIterator.hasNext()) {
                if (((Throwable) causeIterator.next()) instanceof NoRouteToHostException) {
                    return ProbeOutcome.NO_ROUTE;
                }
            }
        }
        if (!causes.isEmpty()) {
            Iterator causeIterator = causes.iterator();
            while (causeIterator.hasNext()) {
                if (((Throwable) causeIterator.next()) instanceof SocketTimeoutException) {
                    return ProbeOutcome.NO_ANSWER;
                }
            }
        }
        // In the keyword scan, messages are upper-cased with Locale.ROOT so case does not matter,
        // and a null message becomes empty and matches nothing. PortUnreachableException is
        // skipped here and so falls through to the REFUSED default.
        for (Object item : causes) {
            Throwable cause = (Throwable) item;
            if ((cause instanceof SocketException) && !(cause instanceof PortUnreachableException)) {
                String message = cause.getMessage();
                if (message == null) {
                    message = "";
                }
                String upperMessage = message.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperMessage, "toUpperCase(...)");
                // Refused or reset wins over the timeout and unreachable groups when a message
                // holds words from several; "Connection reset" upper-cases to CONNECTION RESET and
                // returns REFUSED.
                if (upperMessage.contains("ECONNREFUSED") || upperMessage.contains("REFUSED") || upperMessage.contains("ECONNRESET") || upperMessage.contains("RESET")) {
                    return ProbeOutcome.REFUSED;
                }
                if (upperMessage.contains("ETIMEDOUT") || upperMessage.contains("TIMED OUT")) {
                    return ProbeOutcome.NO_ANSWER;
                }
                if (upperMessage.contains("UNREACH") || upperMessage.contains("NO ROUTE") || upperMessage.contains("EADDRNOTAVAIL") || upperMessage.contains("EINVAL") || upperMessage.contains("ENETDOWN") || upperMessage.contains("EHOSTDOWN")) {
                    return ProbeOutcome.NO_ROUTE;
                }
            }
        }
        // Reached for an empty chain or when nothing above matched.
        return ProbeOutcome.REFUSED;
    }

    public static String hostOf(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        try {
            String host = new URI(url).getHost();
            if (host != null) {
                String stripped = StringsKt.trim(host, '[', ']');
                if (stripped != null) {
                    String lowerCase = stripped.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    return lowerCase;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Parses literal IPv4 or IPv6 text into one int per byte, 4 or 16 values each 0..255, or null
     * when the text is not a valid literal. Any zone suffix from '%' on is dropped first, and text
     * without ':' is treated as IPv4.
     */
    public static int[] parseIpAddress(String ip) {
        Intrinsics.checkNotNullParameter(ip, "text");
        String address = StringsKt.substringBefore(ip, '%', ip);
        if (!StringsKt.contains(address, ':', false)) {
            List parts = StringsKt.split(address, new char[]{}, false, 0);
            if (parts.size() != 4) {
                return null;
            }
            int[] octets = new int[4];
            Iterator it = parts.iterator();
            int index = 0;
            while (it.hasNext()) {
                int nextIndex = index + 1;
                String part = (String) it.next();
                int length = part.length();
                // Each IPv4 part must be 1 to 3 characters in '0'..'9' (':' is the code point
                // after '9'), so signs, spaces and empty parts fail; leading zeros pass, and "010"
                // reads as 10.
                if (1 > length || length >= 4) {
                    return null;
                }
                for (int i = 0; i < part.length(); i++) {
                    char ch = part.charAt(i);
                    if ('0' > ch || ch >= ':') {
                        return null;
                    }
                }
                int value = Integer.parseInt(part);
                // Three digits can reach 999, so values above 255, such as 300, are rejected here.
                Integer octet = value <= 255 ? Integer.valueOf(value) : null;
                if (octet == null) {
                    return null;
                }
                octets[index] = octet.intValue();
                index = nextIndex;
            }
            return octets;
        }
        // More than one "::" is ambiguous and is rejected.
        List halves = StringsKt.split(address, new String[]{"::"}, false, 0);
        if (halves.size() > 2) {
            return null;
        }
        List<Integer> headBytes = parseIpv6Bytes((String) halves.get(0));
        if (headBytes == null) {
            return null;
        }
        if (halves.size() == 1) {
            // Without "::" the groups must supply all 16 bytes themselves.
            if (headBytes.size() == 16) {
                return CollectionsKt.toIntArray(headBytes);
            }
            return null;
        }
        List<Integer> tailBytes = parseIpv6Bytes((String) halves.get(1));
        // At most 14 bytes may be written out, so "::" always stands for at least one zero group
        // of 2 bytes.
        if (tailBytes == null || headBytes.size() + tailBytes.size() > 14) {
            return null;
        }
        // "::" stands for the missing zero bytes
        int zeroCount = 16 - headBytes.size() - tailBytes.size();
        ArrayList zeros = new ArrayList(zeroCount);
        for (int i = 0; i < zeroCount; i++) {
            zeros.add(Integer.valueOf(0));
        }
        // For fe80::1 the head is [254, 128] and the tail is [0, 1], so 12 zeros go between them;
        // "::" alone gives two empty halves and 16 zeros.
        return CollectionsKt.toIntArray(CollectionsKt.plus(CollectionsKt.plus(headBytes, zeros), tailBytes));
    }

    /**
     * Turns one side of an IPv6 literal into bytes, two per hex group, or null on any bad group;
     * an empty side yields an empty list, so "::1" and "fe80::" work.
     */
    public static final List parseIpv6Bytes(String text) {
        if (text.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList bytes = new ArrayList();
        List groups = StringsKt.split(text, new char[]{}, false, 0);
        Iterator it = groups.iterator();
        int index = 0;
        while (it.hasNext()) {
            int nextIndex = index + 1;
            String group = (String) it.next();
            // Only the last group may be an embedded IPv4 part, recognised by containing '.'; a
            // dotted group anywhere else fails the length or hex check and returns null.
            if (index != groups.size() - 1 || !StringsKt.contains(group, '.', false)) {
                int length = group.length();
                if (1 <= length && length < 5) {
                    Integer parsed = StringsKt.toIntOrNull(group, 16);
                    if (parsed == null) {
                        return null;
                    }
                    int value = parsed.intValue();
                    // Each group is 1 to 4 hex digits, split high byte first: fe80 = 65152 gives
                    // 254, then 128.
                    bytes.add(Integer.valueOf(value >> 8));
                    bytes.add(Integer.valueOf(value & 255));
                } else {
                    return null;
                }
            } else {
                // embedded IPv4 tail
                int[] ipv4 = parseIpAddress(group);
                if (ipv4 == null) {
                    return null;
                }
                if (ipv4.length != 4) {
                    ipv4 = null;
                }
                if (ipv4 == null) {
                    return null;
                }
                List ipv4Bytes;
                if (ipv4.length == 0) {
                    ipv4Bytes = Collections.emptyList();
                } else if (ipv4.length == 1) {
                    ipv4Bytes = CollectionsKt.listOf(ipv4[0]);
                } else {
                    ArrayList ipv4List = new ArrayList(ipv4.length);
                    ipv4Bytes = ipv4List;
                    for (int i = 0; i < ipv4.length; i++) {
                        ipv4List.add(Integer.valueOf(ipv4[i]));
                    }
                }
                // The four IPv4 bytes stand in for two hex groups, so a full address written this
                // way has six hex groups before the dotted part.
                bytes.addAll(ipv4Bytes);
            }
            index = nextIndex;
        }
        return bytes;
    }

    /**
     * Decides from literal addresses only: a host with no ':' that does not match the IPv4 pattern
     * is never private. Brackets are trimmed and case is folded before testing.
     */
    public static boolean isPrivateHost(String host) {
        Intrinsics.checkNotNullParameter(host, "host");
        String lowerCase = StringsKt.trim(host, '[', ']').toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        MatchResult ipv4Match = new Regex("").matchEntire(lowerCase);
        if (ipv4Match != null) {
            Iterable octetTexts = CollectionsKt.drop(ipv4Match.getGroupValues(), 1);
            ArrayList octets = new ArrayList();
            Iterator it = octetTexts.iterator();
            while (it.hasNext()) {
                octets.add(Integer.valueOf(Integer.parseInt((String) it.next())));
            }
            int first = ((Number) octets.get(0)).intValue();
            int second = ((Number) octets.get(1)).intValue();
            if (first == 10 || (first == 172 && 16 <= second && second < 32) || ((first == 192 && second == 168) || (first == 169 && second == 254))) {
                return true;
            }
        } else if (!StringsKt.contains(lowerCase, ':', false)) {
            return false;
        } else {
            // Colon hosts count as private when they start with either of two prefixes or contain
            // a match for the pattern; otherwise the result is false.
            if (StringsKt.startsWith(lowerCase, "", false) || StringsKt.startsWith(lowerCase, "", false)) {
                return true;
            }
            Pattern pattern = Pattern.compile("");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            if (pattern.matcher(lowerCase).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the remote address document and returns null when it is not a JSON object, when the
     * version does not truncate to 1, or when name, port or pin is missing, mistyped or out of
     * range. Numbers are accepted only as Double, so a numeric field stored as a string fails.
     */
    public static AddressList parseRemoteInfo(String json) {
        Map map;
        try {
            map = AppUtils.parseJsonObject(json);
        } catch (Exception ignored) {
            return null;
        }
        Double version = null;
        Object rawVersion = map.get("");
        if (rawVersion instanceof Double) {
            version = (Double) rawVersion;
        }
        // Because the value is truncated, 1.9 also passes as version 1.
        if (version == null || ((int) version.doubleValue()) != 1) {
            return null;
        }
        Object rawName = map.get("name");
        String name = rawName instanceof String ? (String) rawName : null;
        if (name == null) {
            return null;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
        Object rawPort = map.get("port");
        Double portValue = rawPort instanceof Double ? (Double) rawPort : null;
        if (portValue == null) {
            return null;
        }
        // The port is truncated and then range-checked below, so 8080.7 becomes 8080, while 0 and
        // 65536 are rejected.
        int port = (int) portValue.doubleValue();
        Object rawPin = map.get("pin");
        String pin = rawPin instanceof String ? (String) rawPin : null;
        // The name is checked after lower-casing and is limited to 253 characters; the pin is
        // checked as given.
        if (pin == null || !namePattern.matches(lowerName) || lowerName.length() > 253 || 1 > port || port >= 65536 || !pinPattern.matches(pin)) {
            return null;
        }
        Object rawAddrs = map.get("addrs");
        // Address entries are optional and lenient: a missing or non-list value gives an empty
        // list, non-object entries are dropped, and a bad host skips only that entry.
        Iterable addrItems = rawAddrs instanceof List ? (List) rawAddrs : null;
        if (addrItems == null) {
            addrItems = Collections.emptyList();
        }
        ArrayList addrMaps = new ArrayList();
        Iterator it = addrItems.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Map entry = next instanceof Map ? (Map) next : null;
            if (entry != null) {
                addrMaps.add(entry);
            }
        }
        ArrayList addrs = new ArrayList();
        Iterator mapIterator = addrMaps.iterator();
        while (mapIterator.hasNext()) {
            Map addrMap = (Map) mapIterator.next();
            Object rawHost = addrMap.get("");
            String hostText = rawHost instanceof String ? (String) rawHost : null;
            ListAddr listAddr = null;
            if (hostText != null) {
                // Trims whitespace, then drops one leading '[' and one trailing ']', so
                // "[fe80::1]" becomes fe80::1; the result must be 1 to 253 characters.
                String host = StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.trim((CharSequence) hostText).toString(), "["), "]");
                if (host.length() != 0 && host.length() <= 253) {
                    boolean valid = true;
                    for (int i = 0; i < host.length(); i++) {
                        char ch = host.charAt(i);
                        if (CharsKt.isWhitespace(ch) || StringsKt.contains("", ch, false)) {
                            valid = false;
                            break;
                        }
                    }
                    if (valid) {
                        Object rawKind = addrMap.get("");
                        String kind = rawKind instanceof String ? (String) rawKind : null;
                        // A missing or non-string kind still keeps the address, with a default
                        // kind.
                        if (kind == null) {
                            kind = "";
                        }
                        listAddr = new ListAddr(host, kind);
                    }
                }
            }
            if (listAddr != null) {
                addrs.add(listAddr);
            }
        }
        Object rawMade = map.get("made");
        Double madeValue = rawMade instanceof Double ? (Double) rawMade : null;
        // A missing made value defaults to 0, and a present one is truncated to a whole number.
        long made = madeValue != null ? (long) madeValue.doubleValue() : 0;
        Object rawNas = map.get("");
        String nas = rawNas instanceof String ? (String) rawNas : null;
        // remote is true only for a JSON boolean true; a missing value or a string "true" gives
        // false.
        return new AddressList(made, nas == null ? "" : nas, lowerName, port, pin, Intrinsics.areEqual(map.get("remote"), Boolean.TRUE), addrs);
    }

    /**
     * Builds a raw HTTP/1.1 request as UTF-8 bytes: GET authPath + "/remote", a Host header, JSON
     * Accept, the bearer token and Connection: close, ended by the blank CRLF line. An authPath of
     * /api requests /api/remote. Values are inserted verbatim, so they must not contain CR or LF.
     */
    public static byte[] buildRemoteRequest(String host, String authPath, String token) {
        Intrinsics.checkNotNullParameter(authPath, "base");
        byte[] bytes = ((("GET " + authPath + "/remote HTTP/1.1\r\n") + "Host: " + host + "\r\n") + "Accept: application/json\r\n" + "Authorization: Bearer " + token + "\r\n" + "Connection: close\r\n\r\n").getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return bytes;
    }

    /**
     * Adds host as a candidate endpoint tagged with group, using the list's port and name, and
     * marks it local only for SortOrder.LAN. Non-routable hosts are skipped, and seenHosts, shared
     * by the caller across calls, drops a host already added in any letter case, so the first call
     * for a host decides its group.
     */
    public static final void addCandidate(AddressList addressList, HashSet seenHosts, ArrayList candidates, String host, SortOrder group) {
        if (isRoutableHost(host)) {
            String hostKey = host.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(hostKey, "toLowerCase(...)");
            if (seenHosts.add(hostKey)) {
                candidates.add(new Pair(new PortEndpoint(new Endpoint(addressList.port, host, addressList.name, group == SortOrder.LAN)), group));
            }
        }
    }

    /**
     * Returns the parsed list only when the detached base64url signature decodes and verifies over
     * body; a bad signature returns null before the body is parsed at all.
     */
    public static AddressList verifyAndParse(byte[] publicKey, String body, String detached) {
        byte[] signature = base64UrlDecode(detached);
        if (signature == null || !verifySignature(body, signature, publicKey)) {
            return null;
        }
        return parseRemoteInfo(body);
    }

    /**
     * Loads the key from X.509 SubjectPublicKeyInfo DER and checks the signature over the UTF-8
     * bytes of message. Any failure, such as a bad key, an unsupported algorithm or a malformed
     * signature, returns false instead of throwing.
     */
    public static boolean verifySignature(String message, byte[] signature, byte[] publicKeyX509Der) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("").generatePublic(new X509EncodedKeySpec(publicKeyX509Der));
            Signature verifier = Signature.getInstance("");
            verifier.initVerify(publicKey);
            byte[] bytes = message.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            verifier.update(bytes);
            return verifier.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns false for empty input, localhost and *.localhost, IPv4 127.x, 0.x and 169.254.x, and
     * IPv6 link-local, IPv4-mapped, :: and ::1. Private LAN ranges stay routable, and text that is
     * not an IP literal is treated as a name and passes.
     */
    public static boolean isRoutableHost(String host) {
        boolean firstTenZero;
        Intrinsics.checkNotNullParameter(host, "host");
        // Whitespace is trimmed first, then brackets, before lower-casing, so " [::1] " is tested
        // as ::1.
        String lowerCase = StringsKt.trim(StringsKt.trim((CharSequence) host).toString(), '[', ']').toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (lowerCase.length() != 0) {
            if (!lowerCase.equals("localhost") && !lowerCase.endsWith(".localhost")) {
                int[] addressBytes = parseIpAddress(lowerCase);
                if (addressBytes != null) {
                    if (addressBytes.length == 4) {
                        if (addressBytes[0] == 127 || addressBytes[0] == 0 || (addressBytes[0] == 169 && addressBytes[1] == 254)) {
                            return false;
                        }
                    } else {
                        // link-local fe80::/10
                        if (addressBytes[0] == 254 && (addressBytes[1] & 192) == 128) {
                            return false;
                        }
                        // firstTenZero records whether bytes 0 to 9 are all zero, the prefix the
                        // mapped-address test below needs.
                        IntIterator prefixIndices = RangesKt.until(0, 10).iterator();
                        while (true) {
                            if (!prefixIndices.hasNext()) {
                                firstTenZero = true;
                                break;
                            } else if (addressBytes[prefixIndices.nextInt()] != 0) {
                                firstTenZero = false;
                                break;
                            }
                        }
                        // IPv4-mapped ::ffff:0:0/96
                        if (firstTenZero && addressBytes[10] == 255 && addressBytes[11] == 255) {
                            return false;
                        }
                        // Any nonzero byte among the first 15 makes the address routable; only an
                        // all-zero prefix reaches the last-byte check, so ::2 is routable.
                        IntIterator leadingIndices = RangesKt.until(0, 15).iterator();
                        while (leadingIndices.hasNext()) {
                            if (addressBytes[leadingIndices.nextInt()] != 0) {
                                return true;
                            }
                        }
                        // unspecified :: and loopback ::1
                        if (addressBytes[15] == 0 || addressBytes[15] == 1) {
                            return false;
                        }
                    }
                }
                // Reached by host names, for which parseIpAddress returned null, and by addresses
                // that passed every exclusion.
                return true;
            }
            return false;
        }
        return false;
    }
}
