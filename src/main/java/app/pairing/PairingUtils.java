package app.pairing;

import app.async.StateTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.datastore.preferences.protobuf.a0_2;

import app.messaging.SignedRemote;
import app.messaging.TokenStore;

import app.devicekey.DeviceKeys;
import app.devicekey.RelayManager;
import app.devicekey.Server;

import app.actions.FileRequest;

import app.http.HttpResponse;

import app.relay.Address;
import app.relay.AddressPatterns;
import app.relay.Event;
import app.relay.EventsPage;
import app.relay.PairError;
import app.relay.PairingException;
import app.relay.RelayList;
import app.relay.RelayUtil;
import app.relay.SignedText;

import app.util.AppUtils;

import i4.Intrinsics;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import m2.i_2;

import n4.ConsumerHandler;

import s2.b;
import s2.f_2;

import w3.p_2;
import w3.r_2;

public abstract class PairingUtils {
	public static Method reflectMethod;
	public static long lastSyncTime;

	public static q1.b createCredentialComponent(String str, String str2) {
		k2.a_2 version = new k2.a_2(str, str2);
		HashSet hashSet = new HashSet();
		HashSet hashSet2 = new HashSet();
		HashSet hashSet3 = new HashSet();
		hashSet.add(q1.p_2.a(k2.a_2.class));
		d0.b factory = new d0.b(11, version);
		return new q1.b(null, new HashSet(hashSet), new HashSet(hashSet2), 0, 1, factory, hashSet3);
	}

	public static q1.b createNamed(String str, d2.h_2 extractor) {
		Class[] classes = new Class[0];
		HashSet hashSet = new HashSet();
		HashSet hashSet2 = new HashSet();
		HashSet hashSet3 = new HashSet();
		hashSet.add(q1.p_2.a(k2.a_2.class));
		for (Class cls : classes) {
			app.notify.support.AppUtils.checkNotNull(cls, "Null interface");
			hashSet.add(q1.p_2.a(cls));
		}
		q1.h_2 dependency = q1.h_2.a(Context.class);
		if (hashSet.contains(dependency.a)) {
			throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
		}
		hashSet2.add(dependency);
		return new q1.b(null, new HashSet(hashSet), new HashSet(hashSet2), 0, 1, new app.messaging.g_2(2, str, extractor), hashSet3);
	}

	public static void sortByDependencies(ArrayList arrayList) {
		q1.f_2 node;
		HashMap hashMap = new HashMap(arrayList.size());
		int size = arrayList.size();
		int i = 0;
		for (int i2 = 0; i2 < size; i2++) {
			q1.b component = (q1.b) arrayList.get(i2);
			q1.f_2 componentNode = new q1.f_2(component);
			for (q1.p_2 qualified : component.b) {
				// Components are keyed by each provided interface plus whether component.e is
				// non-zero. Under a key, a second provider is accepted only when component.e is
				// non-zero; otherwise it throws.
				q1.g_2 dep = new q1.g_2(qualified, !(component.e == 0));
				if (!hashMap.containsKey(dep)) {
					hashMap.put(dep, new HashSet());
				}
				Set set = (Set) hashMap.get(dep);
				if (set.isEmpty() || !(componentNode.a.e == 0)) {
					set.add(componentNode);
				} else {
					throw new IllegalArgumentException("Multiple components provide " + qualified + ".");
				}
			}
		}
		for (Object value : hashMap.values()) {
			Iterator it = ((Set) value).iterator();
			while (it.hasNext()) {
				q1.f_2 dependentNode = (q1.f_2) it.next();
				for (q1.h_2 dependency : dependentNode.a.c) {
					// Only dependencies with c == 0 create edges. Others never affect ordering or
					// cycle detection.
					if (dependency.c == 0) {
						Set set3 = (Set) hashMap.get(new q1.g_2(dependency.a, dependency.b == 2));
						if (set3 != null) {
							Iterator it2 = set3.iterator();
							while (it2.hasNext()) {
								node = (q1.f_2) it2.next();
								dependentNode.b.add(node);
								node.c.add(dependentNode);
							}
						}
					}
				}
			}
		}
		HashSet hashSet = new HashSet();
		for (Object value : hashMap.values()) {
			hashSet.addAll((Set) value);
		}
		HashSet hashSet2 = new HashSet();
		Iterator it3 = hashSet.iterator();
		while (it3.hasNext()) {
			q1.f_2 rootNode = (q1.f_2) it3.next();
			// Kahn's algorithm: start from nodes that nothing depends on and peel them off. If
			// fewer nodes are visited than components were given, the rest form a cycle. The list
			// itself is never reordered; the method only validates.
			if (rootNode.c.isEmpty()) {
				hashSet2.add(rootNode);
			}
		}
		while (!hashSet2.isEmpty()) {
			node = (q1.f_2) hashSet2.iterator().next();
			hashSet2.remove(node);
			i++;
			Iterator it5 = node.b.iterator();
			while (it5.hasNext()) {
				q1.f_2 nextNode = (q1.f_2) it5.next();
				nextNode.c.remove(node);
				if (nextNode.c.isEmpty()) {
					hashSet2.add(nextNode);
				}
			}
		}
		if (i != arrayList.size()) {
			ArrayList arrayList3 = new ArrayList();
			Iterator it6 = hashSet.iterator();
			while (it6.hasNext()) {
				q1.f_2 cycleNode = (q1.f_2) it6.next();
				// Only nodes that still have edges both ways are reported as cycle members.
				if (!cycleNode.c.isEmpty() && !cycleNode.b.isEmpty()) {
					arrayList3.add(cycleNode.a);
				}
			}
			throw new q1.i_2("Dependency cycle detected: " + Arrays.toString(arrayList3.toArray()));
		}
	}

	public static int readInt(Parcel parcel, int i) {
		expectSize(parcel, i, 4);
		return parcel.readInt();
	}

	public static int readObjectHeader(Parcel parcel) {
		int readInt = parcel.readInt();
		int readSize = readSize(parcel, readInt);
		int dataPosition = parcel.dataPosition();
		if (((char) readInt) == 20293) {
			int i = readSize + dataPosition;
			// Returns the absolute end position of the object, for a later checkReadEnd. The first
			// test catches int overflow from a huge size, and the second keeps the end inside the
			// parcel.
			if (i >= dataPosition && i <= parcel.dataSize()) {
				return i;
			}
			StringBuilder sb = new StringBuilder(String.valueOf(dataPosition).length() + 32 + String.valueOf(i).length());
			sb.append("Size read is invalid start=");
			sb.append(dataPosition);
			sb.append(" end=");
			sb.append(i);
			throw new g1.i_2(sb.toString(), parcel);
		}
		throw new g1.i_2("Expected object header. Got 0x".concat(String.valueOf(Integer.toHexString(readInt))), parcel);
	}

	public static int readSize(Parcel parcel, int i) {
		// A header whose high 16 bits are all ones carries its size in the next int; otherwise the
		// size is the high 16 bits themselves. For example, header 0x00080003 gives size 8 and
		// reads nothing more, while 0xFFFF0003 consumes one more int for the size.
		return (i & (-65536)) != -65536 ? (char) (i >> 16) : parcel.readInt();
	}

	public static String readString(Parcel parcel, int i) {
		int readSize = readSize(parcel, i);
		int dataPosition = parcel.dataPosition();
		if (readSize == 0) {
			return null;
		}
		String readString = parcel.readString();
		// The position is set to start plus declared size, so bytes the reader leaves unused are
		// skipped. A declared size of 0 means null and reads nothing.
		parcel.setDataPosition(dataPosition + readSize);
		return readString;
	}

	public static Object[] readTypedArray(Parcel parcel, int i, Parcelable.Creator creator) {
		int readSize = readSize(parcel, i);
		int dataPosition = parcel.dataPosition();
		if (readSize == 0) {
			return null;
		}
		Object[] createTypedArray = parcel.createTypedArray(creator);
		parcel.setDataPosition(dataPosition + readSize);
		return createTypedArray;
	}

	public static void checkReadEnd(Parcel parcel, int i) {
		// The position must land exactly on the end from readObjectHeader, so reading too little
		// fails as well as reading too much.
		if (parcel.dataPosition() == i) {
			return;
		}
		StringBuilder sb = new StringBuilder(String.valueOf(i).length() + 26);
		sb.append("Overread allowed size end=");
		sb.append(i);
		throw new g1.i_2(sb.toString(), parcel);
	}

	/**
	 * Returns how many event notifications were shown. Every failure path returns 0, and so does a
	 * server with no stored token.
	 */
	public static int syncServer(Context context, String str) {
		TokenStore tokenStore = new TokenStore(context, 1);
		try {
			// PairingException is thrown by the calls below without being declared
			if (false) {
				throw (PairingException) null;
			}
			v3.c resolveServer = RelayManager.INSTANCE.resolveServer(context, str);
			Server server = (Server) resolveServer.b;
			String str2 = (String) resolveServer.c;
			String decryptedValue = tokenStore.getDecryptedValue(str);
			if (decryptedValue == null) {
				return 0;
			}
			// Registration is refreshed before events are fetched with the stored cursor.
			DeviceKeys.refreshRelayRegistration(context, server, str2);
			EventsPage page = RelayManager.settings.fetchEvents(str2, server.base, server.addresses(), decryptedValue, server.cursor);
			ArrayList arrayList = page.lists;
			int size = arrayList.size();
			for (int i = 0; i < size; i++) {
				SignedText signedText = (SignedText) arrayList.get(i);
				String str3 = signedText.list;
				String str4 = signedText.sig;
				tokenStore.update(str, new FileRequest(2, str3, str4));
			}
			Server entry = tokenStore.getEntry(str);
			if (entry != null) {
				int i2 = 0;
				for (Event event : page.events) {
					if (app.notify.support.AppUtils.showEventNotification(context, tokenStore, entry, event, str2)) {
						i2++;
					}
				}
				// The page is stored only after all notifications. If showing one throws, the page
				// is not recorded and the next sync fetches from the old cursor again.
				tokenStore.update(str, new StateTask(6, page));
				return i2;
			}
			return 0;
		} catch (PairingException e) {
			// Only UNPAIRED changes stored state; other pairing errors are swallowed.
			if (e.kind == PairError.UNPAIRED) {
				tokenStore.update(str, new ConsumerHandler(4));
				return 0;
			}
			return 0;
		} catch (Exception unused) {
			return 0;
		}
	}

	public static void syncAllServers(Context context) {
		TokenStore tokenStore = new TokenStore(context, 1);
		ArrayList allEntries = tokenStore.getAllEntries();
		int size = allEntries.size();
		for (int i = 0; i < size; i++) {
			syncServer(context, ((Server) allEntries.get(i)).id);
		}
	}

	/**
	 * Reads the fields from a nested "remote" map, or else from the map itself when it has both
	 * "list" and "sig". Any missing, non-string or undecodable field gives null, and so does an
	 * empty cert or a failed verification.
	 */
	public static SignedRemote parseSignedRemote(Map map) {
		m4.e_2 regex = RelayUtil.regex;
		Object remote = map.get("remote");
		Map remoteMap = remote instanceof Map ? (Map) remote : null;
		if (remoteMap == null) {
			if (!map.containsKey("list") || !map.containsKey("sig")) {
				map = null;
			}
		} else {
			map = remoteMap;
		}
		if (map == null) {
			return null;
		}
		Object certValue = map.get("cert");
		String cert = certValue instanceof String ? (String) certValue : null;
		if (cert == null) {
			return null;
		}
		byte[] certBytes = RelayUtil.decode(cert);
		if (certBytes == null) {
			return null;
		}
		Object signValue = map.get("sign");
		String sign = signValue instanceof String ? (String) signValue : null;
		if (sign == null) {
			return null;
		}
		byte[] signBytes = RelayUtil.decode(sign);
		if (signBytes == null) {
			return null;
		}
		Object listValue = map.get("list");
		String list = listValue instanceof String ? (String) listValue : null;
		if (list == null) {
			return null;
		}
		Object sigValue = map.get("sig");
		String sig = sigValue instanceof String ? (String) sigValue : null;
		if (sig == null) {
			return null;
		}
		byte[] sigBytes = RelayUtil.decode(sig);
		if (sigBytes != null && certBytes.length != 0 && RelayUtil.verify(list, sigBytes, signBytes)) {
			RelayList relayList = RelayUtil.parseList(list);
			if (relayList != null) {
				return new SignedRemote(certBytes, signBytes, list, sigBytes, relayList);
			}
		}
		return null;
	}

	/**
	 * A present but non-string value counts as missing.
	 */
	public static String getRequiredString(String str, Map map) throws PairingException {
		Object obj = map.get(str);
		if (!(obj instanceof String)) {
			obj = null;
		}
		String str2 = (String) obj;
		if (str2 == null) {
			throw new PairingException(PairError.BAD_ANSWER, "no " + str + " in the answer", 4, 0);
		}
		return str2;
	}

	public static final r.d_2 keyOf(String name) {
		return new r.d_2(name);
	}

	/**
	 * Rethrows a wrapped failure unchecked; any other value passes.
	 */
	public static final void throwOnFailure(Object obj) {
		try {
			if (obj instanceof v3.d_2) {
				throw ((v3.d_2) obj).b;
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static void checkMainThread() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new IllegalStateException("Must be called from the main thread.");
		}
	}

	public static String normalizeAddress(String address) {
		String url = AppUtils.normalizeUrl(m4.f_2.h0(address).toString());
		if (url != null) {
			int schemeEnd = m4.f_2.R(url, "://", 0, 6);
			String scheme;
			if (schemeEnd == -1) {
				scheme = url;
			} else {
				scheme = url.substring(0, schemeEnd);
			}
			Locale locale = Locale.ROOT;
			String lowerScheme = scheme.toLowerCase(locale);
			if (lowerScheme.equals("https") || lowerScheme.equals("http")) {
				d2.b match = m4.e_2.a(AddressPatterns.urlRegex, m4.f_2.d0(url, "://"));
				if (match != null) {
					Integer port = m4.m.F((String) ((m4.d_2) match.s()).get(2));
					int defaultPort = lowerScheme.equals("https") ? 443 : 80;
					String host = ((String) ((m4.d_2) match.s()).get(1)).toLowerCase(locale);
					return lowerScheme + "://" + host + (port != null && port.intValue() != defaultPort ? ":" + port : "");
				}
			}
		}
		return null;
	}

	public static void expectSize(Parcel parcel, int i, int i2) {
		// Used for fixed-width fields: readInt and readBoolean require a declared size of exactly
		// 4.
		int readSize = readSize(parcel, i);
		if (readSize == i2) {
			return;
		}
		String hexString = Integer.toHexString(readSize);
		StringBuilder sb = new StringBuilder(hexString.length() + String.valueOf(readSize).length() + String.valueOf(i2).length() + 19 + 4 + 1);
		sb.append("Expected size ");
		sb.append(i2);
		sb.append(" got ");
		sb.append(readSize);
		sb.append(" (0x");
		sb.append(hexString);
		sb.append(")");
		throw new g1.i_2(sb.toString(), parcel);
	}

	public static boolean containsAddress(String str, List list) {
		String normalizeAddress = normalizeAddress(str);
		if (normalizeAddress != null && !list.isEmpty()) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				m4.e_2 regex = AddressPatterns.addressRegex;
				// An entry that fails to normalize yields null, which never equals the non-null
				// input.
				if (Intrinsics.a(normalizeAddress(it.hasNext() ? (String) it.next() : ""), normalizeAddress)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * No arguments give w3.q_2.b and one gives an immutable singleton. More give an
	 * insertion-ordered set in which duplicates collapse.
	 */
	public static Set setOf(Object... objArr) {
		if (objArr.length <= 0) {
			return w3.q_2.b;
		}
		if (objArr.length != 1) {
			LinkedHashSet linkedHashSet = new LinkedHashSet(r_2.J(objArr.length));
			for (Object element : objArr) {
				linkedHashSet.add(element);
			}
			return linkedHashSet;
		}
		Set singleton = Collections.singleton(objArr[0]);
		Intrinsics.d(singleton, "singleton(...)");
		return singleton;
	}

	public static z3.h_2 minusKey(z3.f_2 self, z3.g_2 key) {
		Intrinsics.e(key, "key");
		return Intrinsics.a(self.getKey(), key) ? z3.i_2.b : self;
	}

	/**
	 * The first string must be equal in length to the second or one character longer. For example,
	 * ("ace", "bd") gives "abcde".
	 */
	public static String interleave(String str, String str2) {
		int length = str.length() - str2.length();
		if (length < 0 || length > 1) {
			throw new IllegalArgumentException("Invalid input received");
		}
		StringBuilder sb = new StringBuilder(str.length() + str2.length());
		for (int i = 0; i < str.length(); i++) {
			sb.append(str.charAt(i));
			if (str2.length() > i) {
				sb.append(str2.charAt(i));
			}
		}
		return sb.toString();
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
		throw (T) th;
	}

	public static final v3.d_2 failure(Throwable th) {
		Intrinsics.e(th, "exception");
		return new v3.d_2(th);
	}

	public static SharedPreferences getMessagingPreferences(Context context) {
		// The application context is used when available; otherwise the given context is used.
		Context applicationContext = context.getApplicationContext();
		if (applicationContext != null) {
			context = applicationContext;
		}
		return context.getSharedPreferences("com.google.firebase.messaging", 0);
	}

	public static final int byteAt(int i, byte[] bArr) {
		// Returns -1 past the end, so signature checks on short arrays fail instead of throwing.
		// Bytes are read unsigned, 0 to 255.
		return i < bArr.length ? bArr[i] & 0xFF : -1;
	}

	public static w4.o parseMediaType(String str) {
		Intrinsics.e(str, "<this>");
		Matcher matcher = w4.o.c.matcher(str);
		if (!matcher.lookingAt()) {
			throw new IllegalArgumentException(("No subtype found for: \"" + str + '\"').toString());
		}
		String group = matcher.group(1);
		Intrinsics.d(group, "typeSubtype.group(1)");
		Locale US = Locale.US;
		Intrinsics.d(US, "US");
		Intrinsics.d(group.toLowerCase(US), "this as java.lang.String).toLowerCase(locale)");
		String group2 = matcher.group(2);
		Intrinsics.d(group2, "typeSubtype.group(2)");
		Intrinsics.d(group2.toLowerCase(US), "this as java.lang.String).toLowerCase(locale)");
		ArrayList arrayList = new ArrayList();
		Matcher matcher2 = w4.o.d.matcher(str);
		for (int end = matcher.end(); end < str.length(); end = matcher2.end()) {
			matcher2.region(end, str.length());
			if (!matcher2.lookingAt()) {
				String substring = str.substring(end);
				Intrinsics.d(substring, "this as java.lang.String).substring(startIndex)");
				throw new IllegalArgumentException(("Parameter is not formatted correctly: \"" + substring + "\" for: \"" + str + '\"').toString());
			}
			String group3 = matcher2.group(1);
			if (group3 != null) {
				String group4 = matcher2.group(2);
				if (group4 == null) {
					group4 = matcher2.group(3);
				} else if (m4.n_2.K(group4, "'", false) && group4.endsWith("'") && group4.length() > 2) {
					group4 = group4.substring(1, group4.length() - 1);
					Intrinsics.d(group4, "this as java.lang.String\u2026ing(startIndex, endIndex)");
				}
				arrayList.add(group3);
				arrayList.add(group4);
			}
		}
		return new w4.o(str, (String[]) arrayList.toArray(new String[0]));
	}

	public static z3.h_2 plusContext(z3.f_2 self, z3.h_2 context) {
		Intrinsics.e(context, "context");
		return AppUtils.plus(self, context);
	}

	public static z3.f_2 findElement(z3.f_2 self, z3.g_2 key) {
		Intrinsics.e(key, "key");
		return Intrinsics.a(self.getKey(), key) ? self : null;
	}

	/**
	 * Accepts only a 200 response of 1 byte up to 1 MiB whose start matches the JPEG, PNG or WebP
	 * signature. It returns the same array, or null.
	 */
	public static byte[] checkImageBytes(int statusCode, byte[] bytes) {
		Charset charset;
		String format;
		if ((statusCode == 200) && (bytes.length != 0) && (1048576 >= bytes.length)) {
			if ((byteAt(0, bytes) == 255) && (byteAt(1, bytes) == 216) && (byteAt(2, bytes) == 255)) {
				format = "jpeg";
			} else {
				if ((byteAt(0, bytes) == 137) && (byteAt(1, bytes) == 80) && (byteAt(2, bytes) == 78) && (byteAt(3, bytes) == 71)) {
					format = "png";
				} else {
					// WebP needs 12 bytes: "RIFF" at offset 0 and "WEBP" at offset 8.
					if (12 <= bytes.length) {
						charset = m4.a_2.c;
						if ((new String(bytes, 0, 4, charset).equals("RIFF")) && (new String(bytes, 8, 4, charset).equals("WEBP"))) {
							format = "webp";
						} else {
							format = null;
						}
					} else {
						format = null;
					}
				}
			}
		} else {
			format = null;
		}
		if (format != null) {
			return bytes;
		}
		return null;
	}

	/**
	 * Produces an i by i2 bit grid. Each cell centre (x+0.5, y+0.5) is mapped through the
	 * projective transform and looked up in the image. Width and height must be positive.
	 */
	public static b sampleGrid(b image, int i, int i2, f_2 transform) throws i_2 {
		if (i <= 0 || i2 <= 0) {
			throw i_2.a();
		}
		b result = new b(i, i2);
		float[] fArr = new float[i * 2];
		int i3 = 0;
		while (i3 < i2) {
			int length = fArr.length;
			float f = i3 + 0.5f;
			int i4 = 0;
			while (i4 < length) {
				fArr[i4] = (i4 / 2) + 0.5f;
				fArr[i4 + 1] = f;
				i4 += 2;
			}
			float f2 = transform.a;
			float f3 = transform.b;
			float f4 = transform.c;
			float f5 = transform.d;
			float f6 = transform.e;
			float f7 = transform.f;
			float f8 = transform.g;
			float f9 = transform.h;
			float f10 = transform.i;
			int i5 = length - 1;
			for (int i6 = 0; i6 < i5; i6 += 2) {
				float f11 = fArr[i6];
				int i7 = i6 + 1;
				float f12 = fArr[i7];
				// f13 is the homogeneous divisor. Each pair in fArr is replaced by its projected
				// image coordinate.
				float f13 = ((f4 * f11) + (f7 * f12)) + f10;
				fArr[i6] = ((f5 * f12) + (f2 * f11) + f8) / f13;
				fArr[i7] = ((f12 * f6) + (f11 * f3) + f9) / f13;
			}
			int i8 = image.b;
			int i9 = image.c;
			boolean z = true;
			// A point may fall at most one pixel outside the image; it is clamped to the nearest
			// edge. With width 100, x=100.4 truncates to 100 and becomes 99. The scan from each
			// end stops at the first point whose x is already inside, so interior points are only
			// checked by the sampling below.
			for (int i10 = 0; i10 < i5 && z; i10 += 2) {
				int i11 = (int) fArr[i10];
				int i12 = i10 + 1;
				int i13 = (int) fArr[i12];
				if (i11 < -1 || i11 > i8 || i13 < -1 || i13 > i9) {
					throw i_2.a();
				}
				if (i11 == -1) {
					fArr[i10] = 0.0f;
					z = true;
				} else if (i11 == i8) {
					fArr[i10] = i8 - 1;
					z = true;
				} else {
					z = false;
				}
				if (i13 == -1) {
					fArr[i12] = 0.0f;
					z = true;
				} else if (i13 == i9) {
					fArr[i12] = i9 - 1;
					z = true;
				}
			}
			boolean z2 = true;
			for (int i14 = length - 2; i14 >= 0 && z2; i14 -= 2) {
				int i15 = (int) fArr[i14];
				int i16 = i14 + 1;
				int i17 = (int) fArr[i16];
				if (i15 < -1 || i15 > i8 || i17 < -1 || i17 > i9) {
					throw i_2.a();
				}
				if (i15 == -1) {
					fArr[i14] = 0.0f;
					z2 = true;
				} else if (i15 == i8) {
					fArr[i14] = i8 - 1;
					z2 = true;
				} else {
					z2 = false;
				}
				if (i17 == -1) {
					fArr[i16] = 0.0f;
					z2 = true;
				} else if (i17 == i9) {
					fArr[i16] = i9 - 1;
					z2 = true;
				}
			}
			for (int i18 = 0; i18 < length; i18 += 2) {
				try {
					if (image.b((int) fArr[i18], (int) fArr[i18 + 1])) {
						result.h(i18 / 2, i3);
					}
				} catch (ArrayIndexOutOfBoundsException unused) {
					// Any unclamped out-of-range lookup is reported as the same exception as a bad
					// point.
					throw i_2.a();
				}
			}
			i3++;
		}
		return result;
	}

	public static void skipField(Parcel parcel, int i) {
		// Skips a field using only its declared size, whatever its contents.
		parcel.setDataPosition(readSize(parcel, i) + parcel.dataPosition());
	}

	/**
	 * A missing or non-list "addresses" gives an empty result. Non-map entries and URLs rejected
	 * by normalizeHttpsUrl are dropped, and a missing pin becomes "".
	 */
	public static ArrayList parseAddresses(Map map) {
		Object addresses = map.get("addresses");
		List list = ((addresses instanceof List) ? (List) addresses : null);
		Iterable listAny;
		if (list == null) {
			listAny = w3.o.b;
		} else {
			listAny = list;
		}
		ArrayList arrayList = new ArrayList();
		for (Object anyIt : listAny) {
			Map entry = ((anyIt instanceof Map) ? (Map) anyIt : null);
			if (entry != null) {
				arrayList.add(entry);
			}
		}
		ArrayList relayList = new ArrayList();
		int size = arrayList.size();
		for (int i = 0; i < size; i++) {
			Map map2 = (Map) arrayList.get(i);
			Object urlValue = map2.get("url");
			String rawUrl = urlValue instanceof String ? (String) urlValue : null;
			String url;
			Address relayAddr;
			if (rawUrl != null && (url = AppUtils.normalizeHttpsUrl(rawUrl)) != null) {
				Object pinValue = map2.get("pin");
				String pin = pinValue instanceof String ? (String) pinValue : null;
				relayAddr = new Address(url, pin == null ? "" : pin);
			} else {
				relayAddr = null;
			}
			if (relayAddr != null) {
				relayList.add(relayAddr);
			}
		}
		return relayList;
	}

	public static boolean readBoolean(Parcel parcel, int i) {
		expectSize(parcel, i, 4);
		return parcel.readInt() != 0;
	}

	public static String getPreferredServerId(Context context) {
		TokenStore tokenStore = new TokenStore(context, 1);
		ArrayList allEntries = tokenStore.getAllEntries();
		ArrayList paired = new ArrayList(w3.i_2.J(allEntries));
		Iterator it = allEntries.iterator();
		while (it.hasNext()) {
			paired.add(((Server) it.next()).id);
		}
		SharedPreferences prefs = context.getSharedPreferences("bc", 0);
		String id = prefs.getString("server", null);
		// A saved id that is no longer among the paired servers is ignored.
		if (id != null) {
			if (!paired.contains(id)) {
				id = null;
			}
			if (id != null) {
				return id;
			}
		}
		return (String) w3.g_2.P(paired);
	}

	public static Map parseResponse(HttpResponse response) {
		try {
			Map responseMap;
			try {
				byte[] bArr = response.body;
				Charset charset = m4.a_2.a;
				responseMap = app.notify.support.AppUtils.parseJsonObject(new String(bArr, charset));
			} catch (Exception unused) {
				responseMap = p_2.b;
			}
			int i = response.code;
			if (200 <= i && i < 300) {
				return responseMap;
			}
			Object obj = responseMap.get("reason");
			if (!(obj instanceof String)) {
				obj = null;
			}
			String str = (String) obj;
			if (str == null) {
				str = "";
			}
			// Checks run in order, so 401 with reason "code" is WRONG_CODE and any other 401 is
			// UNPAIRED. 404 with reason "action" is NO_ACTION, and any other 404 or 405 is
			// BAD_ANSWER. Unlisted codes are REFUSED.
			PairError pairError = i == 401 && str.equals("code") ? PairError.WRONG_CODE : i == 401 ? PairError.UNPAIRED : i == 403 && str.equals("lan") ? PairError.LAN : i == 404 && str.equals("action") ? PairError.NO_ACTION : i == 409 && str.equals("full") ? PairError.FULL : i == 429 ? PairError.LIMITED : i == 503 ? PairError.NAS_DOWN : (i == 404 || i == 405) ? PairError.BAD_ANSWER : PairError.REFUSED;
			String message = null;
			Object obj2 = responseMap.get("error");
			if (obj2 instanceof String) {
				message = (String) obj2;
			}
			if (message == null) {
				// Without a string "error" field, the message is, for example, "HTTP 503".
				message = "HTTP " + i;
			}
			throw new PairingException(pairError, message, i);
		} catch (Throwable th) {
			// Lets PairingException escape without a throws clause.
			throw rethrow(th);
		}
	}

	public static Parcelable readParcelable(Parcel parcel, int i, Parcelable.Creator creator) {
		int readSize = readSize(parcel, i);
		int dataPosition = parcel.dataPosition();
		if (readSize == 0) {
			return null;
		}
		Parcelable createFromParcel = (Parcelable) creator.createFromParcel(parcel);
		parcel.setDataPosition(dataPosition + readSize);
		return createFromParcel;
	}

	public static Bundle readBundle(Parcel parcel, int i) {
		int readSize = readSize(parcel, i);
		int dataPosition = parcel.dataPosition();
		if (readSize == 0) {
			return null;
		}
		Bundle readBundle = parcel.readBundle();
		parcel.setDataPosition(dataPosition + readSize);
		return readBundle;
	}

	public abstract void onRegistered(h.g_2 holder, h.g_2 holder2);

	public abstract void onThreadEvent(h.g_2 holder, Thread paramThread);

	public abstract boolean isAllowed(h.h_2 future, h.d_2 listener);

	public abstract boolean isEqualPair(h.h_2 future, Object obj, Object obj2);

	public abstract boolean isConnected(h.h_2 future, h.g_2 holder, h.g_2 holder2);

	public abstract String decodeBytes(byte[] bArr, int i, int i2) throws a0_2;

	public abstract int encodeInto(String str, byte[] bArr, int i, int i2);
}
