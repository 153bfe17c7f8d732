package app.relay;

import app.notify.support.AppUtils;
import i4.Intrinsics;
import m4.Charsets;
import w3.EmptyList;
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
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class RelayUtil {
    public static final m4.e_2 hostMatcher = new m4.e_2("");
    public static final m4.e_2 labelMatcher = new m4.e_2("");

    public static String base64UrlEncode(byte[] data) {
        Intrinsics.e(data, "");
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        Intrinsics.d(encoded, "encodeToString(...)");
        return encoded;
    }

    public static byte[] base64UrlDecode(String str) {
        byte[] bytes;
        Intrinsics.e(str, "");
        try {
            bytes = Base64.getUrlDecoder().decode(m4.f_2.j0(m4.f_2.h0(str).toString(), '='));
        } catch (Exception unused) {
            bytes = null;
        }
        return bytes;
    }

    public static ProbeOutcome classifyError(Exception error) {
        n4.q_2 consumerHandler = new n4.q_2(14);
        f4.g_2 causesSeq = new f4.g_2(new l4.j_2(0, error), consumerHandler);
        List list = l4.h_2.F((Object) causesSeq instanceof l4.d_2 ? ((l4.d_2) (Object) causesSeq).take() : new l4.n_2(causesSeq));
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
                Intrinsics.d(upperCase, "toUpperCase(...)");
                if (m4.f_2.M(upperCase, "ECONNREFUSED") || m4.f_2.M(upperCase, "REFUSED") || m4.f_2.M(upperCase, "ECONNRESET") || m4.f_2.M(upperCase, "RESET")) {
                    return ProbeOutcome.REFUSED;
                }
                if (m4.f_2.M(upperCase, "ETIMEDOUT") || m4.f_2.M(upperCase, "TIMED OUT")) {
                    return ProbeOutcome.NO_ANSWER;
                }
                if (m4.f_2.M(upperCase, "UNREACH") || m4.f_2.M(upperCase, "NO ROUTE") || m4.f_2.M(upperCase, "EADDRNOTAVAIL") || m4.f_2.M(upperCase, "EINVAL") || m4.f_2.M(upperCase, "ENETDOWN") || m4.f_2.M(upperCase, "EHOSTDOWN")) {
                    return ProbeOutcome.NO_ROUTE;
                }
            }
        }
        return ProbeOutcome.REFUSED;
    }

    public static String hostOf(String url) {
        Intrinsics.e(url, "url");
        try {
            String host = new URI(url).getHost();
            if (host != null) {
                String stripped = m4.f_2.i0(host, '[', ']');
                if (stripped != null) {
                    String lowerCase = stripped.toLowerCase(Locale.ROOT);
                    Intrinsics.d(lowerCase, "toLowerCase(...)");
                    return lowerCase;
                }
            }
        } catch (Exception unused) {
        }
        return null;
    }

    public static int[] parseIpAddress(String ip) {
        Intrinsics.e(ip, "text");
        String f0 = m4.f_2.f0(ip, '%');
        if (!m4.f_2.L(f0, ':')) {
            List parts = m4.f_2.a0(f0, new char[]{});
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
        List a02 = m4.f_2.b0(f0, new String[]{"::"});
        if (a02.size() > 2) {
            return null;
        }
        List<Integer> ipv6Bytes = parseIpv6Bytes((String) a02.get(0));
        if (ipv6Bytes == null) {
            return null;
        }
        if (a02.size() == 1) {
            if (ipv6Bytes.size() == 16) {
                return w3.g_2.a0(ipv6Bytes);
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
        return w3.g_2.a0(w3.g_2.W(w3.g_2.W(ipv6Bytes, arrayList), ipv6Bytes2));
    }

    public static final List parseIpv6Bytes(String str) {
        if (str.length() == 0) {
            return EmptyList.b;
        }
        ArrayList arrayList = new ArrayList();
        List a02 = m4.f_2.a0(str, new char[]{});
        Iterator it = a02.iterator();
        int i3 = 0;
        while (it.hasNext()) {
            int i4 = i3 + 1;
            String str2 = (String) it.next();
            if (i3 != a02.size() - 1 || !m4.f_2.L(str2, '.')) {
                int length = str2.length();
                if (1 <= length && length < 5) {
                    Integer E2 = m4.m.E(16, str2);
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
                    arrayList2 = EmptyList.b;
                } else if (parseIpAddress.length == 1) {
                    arrayList2 = e5.m.n(parseIpAddress[0]);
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
        Intrinsics.e(str, "host");
        String lowerCase = m4.f_2.i0(str, '[', ']').toLowerCase(Locale.ROOT);
        Intrinsics.d(lowerCase, "toLowerCase(...)");
        d2.b a2 = m4.e_2.a(new m4.e_2(""), lowerCase);
        if (a2 != null) {
            Iterable a02 = w3.g_2.L(a2.s());
            ArrayList arrayList = new ArrayList(w3.i_2.J(a02));
            Iterator it = a02.iterator();
            while (it.hasNext()) {
                arrayList.add(Integer.valueOf(Integer.parseInt((String) it.next())));
            }
            int intValue = ((Number) arrayList.get(0)).intValue();
            int intValue2 = ((Number) arrayList.get(1)).intValue();
            if (intValue == 10 || (intValue == 172 && 16 <= intValue2 && intValue2 < 32) || ((intValue == 192 && intValue2 == 168) || (intValue == 169 && intValue2 == 254))) {
                return true;
            }
        } else if (!m4.f_2.L(lowerCase, ':')) {
            return false;
        } else {
            if (m4.n_2.K(lowerCase, "", false) || m4.n_2.K(lowerCase, "", false)) {
                return true;
            }
            Pattern compile = Pattern.compile("");
            Intrinsics.d(compile, "compile(...)");
            if (compile.matcher(lowerCase).find()) {
                return true;
            }
        }
        return false;
    }

    public static HandlerDispatcher parseRemoteInfo(String str) {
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
        Intrinsics.d(lowerCase, "toLowerCase(...)");
        Object obj2 = map.get("port");
        Double d4 = obj2 instanceof Double ? (Double) obj2 : null;
        if (d4 == null) {
            return null;
        }
        int doubleValue = (int) d4.doubleValue();
        Object obj3 = map.get("pin");
        String pin = obj3 instanceof String ? (String) obj3 : null;
        if (pin == null || !labelMatcher.b(lowerCase) || lowerCase.length() > 253 || 1 > doubleValue || doubleValue >= 65536 || !hostMatcher.b(pin)) {
            return null;
        }
        Object obj4 = map.get("addrs");
        Iterable iterable = obj4 instanceof List ? (List) obj4 : null;
        if (iterable == null) {
            iterable = EmptyList.b;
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
                String i0 = m4.f_2.X(m4.f_2.W(m4.f_2.h0(str2).toString(), "["), "]");
                if (i0.length() != 0 && i0.length() <= 253) {
                    boolean valid = true;
                    for (int i2 = 0; i2 < i0.length(); i2++) {
                        char charAt = i0.charAt(i2);
                        if (AppUtils.o(charAt) || m4.f_2.L("", charAt)) {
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
        return new HandlerDispatcher(doubleValue2, str4 == null ? "" : str4, lowerCase, doubleValue, pin, Intrinsics.a(map.get("remote"), Boolean.TRUE), arrayList2);
    }

    public static byte[] buildRemoteRequest(String host, String authPath, String token) {
        Intrinsics.e(authPath, "base");
        byte[] bytes = ((("GET " + authPath + "/remote HTTP/1.1\r\n") + "Host: " + host + "\r\n") + "Accept: application/json\r\n" + "Authorization: Bearer " + token + "\r\n" + "Connection: close\r\n\r\n").getBytes(Charsets.a);
        Intrinsics.d(bytes, "getBytes(...)");
        return bytes;
    }

    public static final void addCandidate(HandlerDispatcher handlerDispatcher, HashSet hashSet, ArrayList arrayList, String str, CandidateGroup candidateGroup) {
        if (isRoutableHost(str)) {
            String lowerCase = str.toLowerCase(Locale.ROOT);
            Intrinsics.d(lowerCase, "toLowerCase(...)");
            if (hashSet.add(lowerCase)) {
                arrayList.add(new v3.c(new PortEndpoint(new Endpoint(handlerDispatcher.d, str, handlerDispatcher.c, candidateGroup == CandidateGroup.LAN)), candidateGroup));
            }
        }
    }

    public static HandlerDispatcher verifyAndParse(byte[] publicKey, String body, String detached) {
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
            byte[] bytes = message.getBytes(Charsets.a);
            Intrinsics.d(bytes, "getBytes(...)");
            signature2.update(bytes);
            return signature2.verify(signature);
        } catch (Exception unused) {
            return false;
        }
    }

    public static boolean isRoutableHost(String h) {
        boolean z;
        Intrinsics.e(h, "host");
        String lowerCase = m4.f_2.i0(m4.f_2.h0(h).toString(), '[', ']').toLowerCase(Locale.ROOT);
        Intrinsics.d(lowerCase, "toLowerCase(...)");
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
                        j4.b it = (j4.b) e5.m.C(0, 10).iterator();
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
                        j4.b it2 = (j4.b) e5.m.C(0, 15).iterator();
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
