package app.pairing;

import app.async.StateTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import app.messaging.SignedRemote;
import app.messaging.TokenStore;

import app.devicekey.DeviceKeys;
import app.devicekey.RelayManager;
import app.devicekey.Server;

import app.actions.FileRequest;

import app.http.HttpResponse;

import app.relay.Address;
import app.relay.AddressList;
import app.relay.Event;
import app.relay.EventsPage;
import app.relay.PairError;
import app.relay.PairingException;
import app.relay.RelayUtil;
import app.relay.ServerApi;
import app.relay.SignedText;

import app.util.AppUtils;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.MediaType;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.callbacks.ConsumerHandler;

public abstract class PairingUtils {
	public static Method reflectMethod;
	public static long lastSyncTime;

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
			Pair resolveServer = RelayManager.INSTANCE.resolveServer(context, str);
			Server server = (Server) resolveServer.getFirst();
			String str2 = (String) resolveServer.getSecond();
			String decryptedValue = tokenStore.getDecryptedValue(str);
			if (decryptedValue == null) {
				return 0;
			}
			// Registration is refreshed before events are fetched with the stored cursor.
			DeviceKeys.refreshRelayRegistration(context, server, str2);
			EventsPage page = RelayManager.settings.fetchEvents(str2, server.base, server.getAddressList(), decryptedValue, server.cursor);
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
		Regex regex = RelayUtil.hostMatcher;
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
		byte[] certBytes = RelayUtil.base64UrlDecode(cert);
		if (certBytes == null) {
			return null;
		}
		Object signValue = map.get("sign");
		String sign = signValue instanceof String ? (String) signValue : null;
		if (sign == null) {
			return null;
		}
		byte[] signBytes = RelayUtil.base64UrlDecode(sign);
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
		byte[] sigBytes = RelayUtil.base64UrlDecode(sig);
		if (sigBytes != null && certBytes.length != 0 && RelayUtil.verifySignature(list, sigBytes, signBytes)) {
			AddressList relayList = RelayUtil.parseRemoteInfo(list);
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

	public static void checkMainThread() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new IllegalStateException("Must be called from the main thread.");
		}
	}

	public static String normalizeAddress(String address) {
		String url = AppUtils.extractOrigin(StringsKt.trim((CharSequence) address).toString());
		if (url != null) {
			int schemeEnd = StringsKt.indexOf(url, "://", 0, false);
			String scheme;
			if (schemeEnd == -1) {
				scheme = url;
			} else {
				scheme = url.substring(0, schemeEnd);
			}
			Locale locale = Locale.ROOT;
			String lowerScheme = scheme.toLowerCase(locale);
			if (lowerScheme.equals("https") || lowerScheme.equals("http")) {
				MatchResult match = ServerApi.hostPortPattern.matchEntire(StringsKt.substringAfter(url, "://", url));
				if (match != null) {
					Integer port = StringsKt.toIntOrNull(match.getGroupValues().get(2));
					int defaultPort = lowerScheme.equals("https") ? 443 : 80;
					String host = match.getGroupValues().get(1).toLowerCase(locale);
					return lowerScheme + "://" + host + (port != null && port.intValue() != defaultPort ? ":" + port : "");
				}
			}
		}
		return null;
	}

	public static boolean containsAddress(String str, List list) {
		String normalizeAddress = normalizeAddress(str);
		if (normalizeAddress != null && !list.isEmpty()) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Regex regex = ServerApi.loopbackPattern;
				// An entry that fails to normalize yields null, which never equals the non-null
				// input.
				if (Intrinsics.areEqual(normalizeAddress(it.hasNext() ? (String) it.next() : ""), normalizeAddress)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * No arguments give the empty set and one gives an immutable singleton. More give an
	 * insertion-ordered set in which duplicates collapse.
	 */
	public static Set setOf(Object... objArr) {
		if (objArr.length <= 0) {
			return SetsKt.emptySet();
		}
		if (objArr.length != 1) {
			LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(objArr.length));
			for (Object element : objArr) {
				linkedHashSet.add(element);
			}
			return linkedHashSet;
		}
		Set singleton = Collections.singleton(objArr[0]);
		Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
		return singleton;
	}

	public static CoroutineContext minusKey(CoroutineContext.Element self, CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return Intrinsics.areEqual(self.getKey(), key) ? EmptyCoroutineContext.INSTANCE : self;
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

	public static MediaType parseMediaType(String str) {
		return MediaType.get(str);
	}

	public static CoroutineContext plusContext(CoroutineContext.Element self, CoroutineContext context) {
		Intrinsics.checkNotNullParameter(context, "context");
		return AppUtils.plus(self, context);
	}

	public static CoroutineContext.Element findElement(CoroutineContext.Element self, CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return Intrinsics.areEqual(self.getKey(), key) ? self : null;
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
						charset = Charsets.US_ASCII;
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
			listAny = CollectionsKt.emptyList();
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

	public static String getPreferredServerId(Context context) {
		TokenStore tokenStore = new TokenStore(context, 1);
		ArrayList allEntries = tokenStore.getAllEntries();
		ArrayList paired = new ArrayList(CollectionsKt.collectionSizeOrDefault(allEntries, 10));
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
		return (String) CollectionsKt.firstOrNull(paired);
	}

	public static Map parseResponse(HttpResponse response) {
		try {
			Map responseMap;
			try {
				byte[] bArr = response.body;
				Charset charset = Charsets.UTF_8;
				responseMap = app.notify.support.AppUtils.parseJsonObject(new String(bArr, charset));
			} catch (Exception unused) {
				responseMap = Collections.emptyMap();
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
}
