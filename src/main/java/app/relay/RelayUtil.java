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
    public static final Regex hostMatcher = new Regex("");
    public static final Regex labelMatcher = new Regex("");

    public static String base64UrlEncode(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "");
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
        return encoded;
    }

    public static byte[] base64UrlDecode(String str) {
        byte[] bytes;
        Intrinsics.checkNotNullParameter(str, "");
        try {
            bytes = Base64.getUrlDecoder().decode(StringsKt.trimEnd(StringsKt.trim((CharSequence) str).toString(), '='));
        } catch (Exception unused) {
            bytes = null;
        }
        return bytes;
    }

    public static ProbeOutcome classifyError(Exception error) {
        ConsumerHandler consumerHandler = new ConsumerHandler(14);
        Sequence causesSeq = SequencesKt.generateSequence(error, consumerHandler);
        // The first 12 causes are looked at, as in ServerApi.request.
        List list = SequencesKt.toList(SequencesKt.take(causesSeq, 12));
        if (!list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (((Throwable) it.next()) instanceof PinMismatchException) {
                    return ProbeOutcome.OTHER_CERT;
                }
            }
        }
        if (!list.isEmpty()) {
            Iterator it2 = list.iterator();
            while (it2.hasNext()) {
                if (((Throwable) it2.next()) instanceof UnknownHostException) {
                    return ProbeOutcome.NOT_FOUND;
                }
            }
        }
        if (!list.isEmpty()) {
            Iterator it3 = list.iterator();
            while (it3.hasNext()) {
                if (((Throwable) it3.next()) instanceof NoRouteToHostException) {
                    return ProbeOutcome.NO_ROUTE;
                }
            }
        }
        if (!list.isEmpty()) {
            Iterator it4 = list.iterator();
            while (it4.hasNext()) {
                if (((Throwable) it4.next()) instanceof SocketTimeoutException) {
                    return ProbeOutcome.NO_ANSWER;
                }
            }
        }
        for (Object item : list) {
            Throwable error2 = (Throwable) item;
            if ((error2 instanceof SocketException) && !(error2 instanceof PortUnreachableException)) {
                String message = error2.getMessage();
                if (message == null) {
                    message = "";
                }
                String upperCase = message.toUpperCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                if (upperCase.contains("ECONNREFUSED") || upperCase.contains("REFUSED") || upperCase.contains("ECONNRESET") || upperCase.contains("RESET")) {
                    return ProbeOutcome.REFUSED;
                }
                if (upperCase.contains("ETIMEDOUT") || upperCase.contains("TIMED OUT")) {
                    return ProbeOutcome.NO_ANSWER;
                }
                if (upperCase.contains("UNREACH") || upperCase.contains("NO ROUTE") || upperCase.contains("EADDRNOTAVAIL") || upperCase.contains("EINVAL") || upperCase.contains("ENETDOWN") || upperCase.contains("EHOSTDOWN")) {
                    return ProbeOutcome.NO_ROUTE;
                }
            }
        }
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
        } catch (Exception unused) {
        }
        return null;
    }

    public static int[] parseIpAddress(String ip) {
        Intrinsics.checkNotNullParameter(ip, "text");
        String f0 = StringsKt.substringBefore(ip, '%', ip);
        if (!StringsKt.contains(f0, ':', false)) {
            List parts = StringsKt.split(f0, new char[]{}, false, 0);
            if (parts.size() != 4) {
                return null;
            }
            int[] iArr = new int[4];
            Iterator it = parts.iterator();
            int i2 = 0;
            while (it.hasNext()) {
                int i3 = i2 + 1;
                String str = (String) it.next();
                int length = str.length();
                if (1 > length || length >= 4) {
                    return null;
                }
                for (int i4 = 0; i4 < str.length(); i4++) {
                    char charAt = str.charAt(i4);
                    if ('0' > charAt || charAt >= ':') {
                        return null;
                    }
                }
                int parseInt = Integer.parseInt(str);
                Integer valueOf = parseInt <= 255 ? Integer.valueOf(parseInt) : null;
                if (valueOf == null) {
                    return null;
                }
                iArr[i2] = valueOf.intValue();
                i2 = i3;
            }
            return iArr;
        }
        List a02 = StringsKt.split(f0, new String[]{"::"}, false, 0);
        if (a02.size() > 2) {
            return null;
        }
        List<Integer> ipv6Bytes = parseIpv6Bytes((String) a02.get(0));
        if (ipv6Bytes == null) {
            return null;
        }
        if (a02.size() == 1) {
            if (ipv6Bytes.size() == 16) {
                return CollectionsKt.toIntArray(ipv6Bytes);
            }
            return null;
        }
        List<Integer> ipv6Bytes2 = parseIpv6Bytes((String) a02.get(1));
        if (ipv6Bytes2 == null || ipv6Bytes.size() + ipv6Bytes2.size() > 14) {
            return null;
        }
        // "::" stands for the missing zero bytes
        int zeroCount = 16 - ipv6Bytes.size() - ipv6Bytes2.size();
        ArrayList arrayList = new ArrayList(zeroCount);
        for (int i5 = 0; i5 < zeroCount; i5++) {
            arrayList.add(Integer.valueOf(0));
        }
        return CollectionsKt.toIntArray(CollectionsKt.plus(CollectionsKt.plus(ipv6Bytes, arrayList), ipv6Bytes2));
    }

    public static final List parseIpv6Bytes(String str) {
        if (str.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        List a02 = StringsKt.split(str, new char[]{}, false, 0);
        Iterator it = a02.iterator();
        int i3 = 0;
        while (it.hasNext()) {
            int i4 = i3 + 1;
            String str2 = (String) it.next();
            if (i3 != a02.size() - 1 || !StringsKt.contains(str2, '.', false)) {
                int length = str2.length();
                if (1 <= length && length < 5) {
                    Integer E2 = StringsKt.toIntOrNull(str2, 16);
                    if (E2 == null) {
                        return null;
                    }
                    int intValue = E2.intValue();
                    arrayList.add(Integer.valueOf(intValue >> 8));
                    arrayList.add(Integer.valueOf(intValue & 255));
                } else {
                    return null;
                }
            } else {
                // embedded IPv4 tail
                int[] parseIpAddress = parseIpAddress(str2);
                if (parseIpAddress == null) {
                    return null;
                }
                if (parseIpAddress.length != 4) {
                    parseIpAddress = null;
                }
                if (parseIpAddress == null) {
                    return null;
                }
                List arrayList2;
                if (parseIpAddress.length == 0) {
                    arrayList2 = Collections.emptyList();
                } else if (parseIpAddress.length == 1) {
                    arrayList2 = CollectionsKt.listOf(parseIpAddress[0]);
                } else {
                    ArrayList arrayList3 = new ArrayList(parseIpAddress.length);
                    arrayList2 = arrayList3;
                    for (int i5 = 0; i5 < parseIpAddress.length; i5++) {
                        arrayList3.add(Integer.valueOf(parseIpAddress[i5]));
                    }
                }
                arrayList.addAll(arrayList2);
            }
            i3 = i4;
        }
        return arrayList;
    }

    public static boolean isPrivateHost(String str) {
        Intrinsics.checkNotNullParameter(str, "host");
        String lowerCase = StringsKt.trim(str, '[', ']').toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        MatchResult a2 = new Regex("").matchEntire(lowerCase);
        if (a2 != null) {
            Iterable a02 = CollectionsKt.drop(a2.getGroupValues(), 1);
            ArrayList arrayList = new ArrayList();
            Iterator it = a02.iterator();
            while (it.hasNext()) {
                arrayList.add(Integer.valueOf(Integer.parseInt((String) it.next())));
            }
            int intValue = ((Number) arrayList.get(0)).intValue();
            int intValue2 = ((Number) arrayList.get(1)).intValue();
            if (intValue == 10 || (intValue == 172 && 16 <= intValue2 && intValue2 < 32) || ((intValue == 192 && intValue2 == 168) || (intValue == 169 && intValue2 == 254))) {
                return true;
            }
        } else if (!StringsKt.contains(lowerCase, ':', false)) {
            return false;
        } else {
            if (StringsKt.startsWith(lowerCase, "", false) || StringsKt.startsWith(lowerCase, "", false)) {
                return true;
            }
            Pattern compile = Pattern.compile("");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            if (compile.matcher(lowerCase).find()) {
                return true;
            }
        }
        return false;
    }

    public static AddressList parseRemoteInfo(String str) {
        Map map;
        try {
            map = AppUtils.parseJsonObject(str);
        } catch (Exception unused) {
            return null;
        }
        Double d2 = null;
        Object d3 = map.get("");
        if (d3 instanceof Double) {
            d2 = (Double) d3;
        }
        if (d2 == null || ((int) d2.doubleValue()) != 1) {
            return null;
        }
        Object obj = map.get("name");
        String name = obj instanceof String ? (String) obj : null;
        if (name == null) {
            return null;
        }
        String lowerCase = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        Object obj2 = map.get("port");
        Double d4 = obj2 instanceof Double ? (Double) obj2 : null;
        if (d4 == null) {
            return null;
        }
        int doubleValue = (int) d4.doubleValue();
        Object obj3 = map.get("pin");
        String pin = obj3 instanceof String ? (String) obj3 : null;
        if (pin == null || !labelMatcher.matches(lowerCase) || lowerCase.length() > 253 || 1 > doubleValue || doubleValue >= 65536 || !hostMatcher.matches(pin)) {
            return null;
        }
        Object obj4 = map.get("addrs");
        Iterable iterable = obj4 instanceof List ? (List) obj4 : null;
        if (iterable == null) {
            iterable = Collections.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Map entry = next instanceof Map ? (Map) next : null;
            if (entry != null) {
                arrayList.add(entry);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Map map2 = (Map) it2.next();
            Object obj5 = map2.get("");
            String str2 = obj5 instanceof String ? (String) obj5 : null;
            ListAddr listAddr = null;
            if (str2 != null) {
                String i0 = StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.trim((CharSequence) str2).toString(), "["), "]");
                if (i0.length() != 0 && i0.length() <= 253) {
                    boolean valid = true;
                    for (int i2 = 0; i2 < i0.length(); i2++) {
                        char charAt = i0.charAt(i2);
                        if (CharsKt.isWhitespace(charAt) || StringsKt.contains("", charAt, false)) {
                            valid = false;
                            break;
                        }
                    }
                    if (valid) {
                        Object obj6 = map2.get("");
                        String str3 = obj6 instanceof String ? (String) obj6 : null;
                        if (str3 == null) {
                            str3 = "";
                        }
                        listAddr = new ListAddr(i0, str3);
                    }
                }
            }
            if (listAddr != null) {
                arrayList2.add(listAddr);
            }
        }
        Object obj7 = map.get("made");
        Double d5 = obj7 instanceof Double ? (Double) obj7 : null;
        long doubleValue2 = d5 != null ? (long) d5.doubleValue() : 0;
        Object obj8 = map.get("");
        String str4 = obj8 instanceof String ? (String) obj8 : null;
        return new AddressList(doubleValue2, str4 == null ? "" : str4, lowerCase, doubleValue, pin, Intrinsics.areEqual(map.get("remote"), Boolean.TRUE), arrayList2);
    }

    public static byte[] buildRemoteRequest(String host, String authPath, String token) {
        Intrinsics.checkNotNullParameter(authPath, "base");
        byte[] bytes = ((("GET " + authPath + "/remote HTTP/1.1\r\n") + "Host: " + host + "\r\n") + "Accept: application/json\r\n" + "Authorization: Bearer " + token + "\r\n" + "Connection: close\r\n\r\n").getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return bytes;
    }

    public static final void addCandidate(AddressList handlerDispatcher, HashSet hashSet, ArrayList arrayList, String str, SortOrder candidateGroup) {
        if (isRoutableHost(str)) {
            String lowerCase = str.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            if (hashSet.add(lowerCase)) {
                arrayList.add(new Pair(new PortEndpoint(new Endpoint(handlerDispatcher.port, str, handlerDispatcher.name, candidateGroup == SortOrder.LAN)), candidateGroup));
            }
        }
    }

    public static AddressList verifyAndParse(byte[] publicKey, String body, String detached) {
        byte[] base64UrlDecode = base64UrlDecode(detached);
        if (base64UrlDecode == null || !verifySignature(body, base64UrlDecode, publicKey)) {
            return null;
        }
        return parseRemoteInfo(body);
    }

    public static boolean verifySignature(String message, byte[] signature, byte[] publicKeyX509Der) {
        try {
            PublicKey generatePublic = KeyFactory.getInstance("").generatePublic(new X509EncodedKeySpec(publicKeyX509Der));
            Signature signature2 = Signature.getInstance("");
            signature2.initVerify(generatePublic);
            byte[] bytes = message.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            signature2.update(bytes);
            return signature2.verify(signature);
        } catch (Exception unused) {
            return false;
        }
    }

    public static boolean isRoutableHost(String h) {
        boolean z;
        Intrinsics.checkNotNullParameter(h, "host");
        String lowerCase = StringsKt.trim(StringsKt.trim((CharSequence) h).toString(), '[', ']').toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (lowerCase.length() != 0) {
            if (!lowerCase.equals("localhost") && !lowerCase.endsWith(".localhost")) {
                int[] parseIpAddress = parseIpAddress(lowerCase);
                if (parseIpAddress != null) {
                    if (parseIpAddress.length == 4) {
                        if (parseIpAddress[0] == 127 || parseIpAddress[0] == 0 || (parseIpAddress[0] == 169 && parseIpAddress[1] == 254)) {
                            return false;
                        }
                    } else {
                        // link-local fe80::/10
                        if (parseIpAddress[0] == 254 && (parseIpAddress[1] & 192) == 128) {
                            return false;
                        }
                        IntIterator it = RangesKt.until(0, 10).iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                z = true;
                                break;
                            } else if (parseIpAddress[it.nextInt()] != 0) {
                                z = false;
                                break;
                            }
                        }
                        // IPv4-mapped ::ffff:0:0/96
                        if (z && parseIpAddress[10] == 255 && parseIpAddress[11] == 255) {
                            return false;
                        }
                        IntIterator it2 = RangesKt.until(0, 15).iterator();
                        while (it2.hasNext()) {
                            if (parseIpAddress[it2.nextInt()] != 0) {
                                return true;
                            }
                        }
                        // unspecified :: and loopback ::1
                        if (parseIpAddress[15] == 0 || parseIpAddress[15] == 1) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
