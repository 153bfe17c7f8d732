/*
 * Static helpers for three jobs: reading length-prefixed fields from a Parcel, syncing paired
 * relay servers, and parsing relay JSON answers into signed remote info, address lists or a
 * PairingException. The Parcel readers share one pattern: readSize takes the field length from a
 * header, and the reader jumps to start plus size after reading, so the next field begins at the
 * right place. Server sync builds a TokenStore on the context for each call, resolves the server,
 * fetches an events page with the stored token, writes the page's signed lists back, shows
 * notifications and then hands over the page. Other helpers normalize http(s) origins, check image
 * magic bytes and handle single coroutine-context elements.
 */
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

	/**
	 * The size sits in the header's upper 16 bits unless they are all ones, in which case it is
	 * read as the next int of the parcel. For example, header 0x00200003 gives 32 and reads
	 * nothing more, while 0xFFFF0003 reads the size from the parcel.
	 */
	public static int readSize(Parcel parcel, int header) {
		return (header & (-65536)) != -65536 ? (char) (header >> 16) : parcel.readInt();
	}

	/**
	 * start is taken after readSize, so it points past any size int already read. A zero size
	 * gives null without reading anything.
	 */
	public static String readString(Parcel parcel, int header) {
		int size = readSize(parcel, header);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		String value = parcel.readString();
		// Repositioning to start plus size skips whatever the field holds beyond the string,
		// whatever readString itself consumed.
		parcel.setDataPosition(start + size);
		return value;
	}

	public static Object[] readTypedArray(Parcel parcel, int header, Parcelable.Creator creator) {
		int size = readSize(parcel, header);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		Object[] array = parcel.createTypedArray(creator);
		parcel.setDataPosition(start + size);
		return array;
	}

	/**
	 * Returns how many event notifications were shown. It returns zero when there is no token or
	 * no stored entry, and on any exception.
	 */
	public static int syncServer(Context context, String serverId) {
		TokenStore tokenStore = new TokenStore(context, 1);
		try {
			// PairingException is thrown by the calls below without being declared
			Pair resolved = RelayManager.INSTANCE.resolveServer(context, serverId);
			Server server = (Server) resolved.getFirst();
			String address = (String) resolved.getSecond();
			String token = tokenStore.getDecryptedValue(serverId);
			// Without a decrypted token the server counts as unpaired here, so nothing is
			// refreshed or fetched.
			if (token == null) {
				return 0;
			}
			DeviceKeys.refreshRelayRegistration(context, server, address);
			// The server's stored cursor is passed with the request.
			EventsPage page = RelayManager.serverApi.fetchEvents(address, server.base, server.getPinStore(), token, server.cursor);
			ArrayList lists = page.lists;
			int size = lists.size();
			for (int i = 0; i < size; i++) {
				SignedText signedText = (SignedText) lists.get(i);
				String list = signedText.list;
				String sig = signedText.sig;
				// Each signed list from the page is written back to the store under this server id
				// before the entry is read again below.
				tokenStore.update(serverId, new FileRequest(2, list, sig));
			}
			// The entry is read after the list updates, so notifications see the stored state as
			// updated above.
			Server entry = tokenStore.getEntry(serverId);
			if (entry != null) {
				int shown = 0;
				for (Event event : page.events) {
					if (app.notify.support.AppUtils.showEventNotification(context, tokenStore, entry, event, address)) {
						shown++;
					}
				}
				// The page is handed to the store only after every event has been offered for
				// notification.
				tokenStore.update(serverId, new StateTask(6, page));
				return shown;
			}
			return 0;
		} catch (PairingException e) {
			// Only an UNPAIRED error changes the store; every other pairing error just yields
			// zero.
			if (e.kind == PairError.UNPAIRED) {
				tokenStore.update(serverId, new ConsumerHandler(4));
				return 0;
			}
			return 0;
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * syncServer catches its own exceptions, so a failure on one server does not stop the loop
	 * over the rest.
	 */
	public static void syncAllServers(Context context) {
		TokenStore tokenStore = new TokenStore(context, 1);
		ArrayList allEntries = tokenStore.getAllEntries();
		int size = allEntries.size();
		for (int i = 0; i < size; i++) {
			syncServer(context, ((Server) allEntries.get(i)).id);
		}
	}

	/**
	 * A nested "remote" map is used when present. Otherwise the top-level map is used only if it
	 * has both "list" and "sig" keys.
	 */
	public static SignedRemote parseSignedRemote(Map map) {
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
		// cert, sign and sig must each be a string that base64url-decodes, or the result is null.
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
		// The decoded cert must be non-empty, the signature over the list text must verify, and
		// the list must parse. Failing any of these gives null, never a partial SignedRemote.
		if (sigBytes != null && certBytes.length != 0 && RelayUtil.verifySignature(list, sigBytes, signBytes)) {
			AddressList relayList = RelayUtil.parseRemoteInfo(list);
			if (relayList != null) {
				return new SignedRemote(certBytes, signBytes, list, sigBytes, relayList);
			}
		}
		return null;
	}

	/**
	 * A missing key and a non-string value are treated alike, as a BAD_ANSWER with the key named
	 * in the message.
	 */
	public static String getRequiredString(String key, Map map) throws PairingException {
		Object value = map.get(key);
		if (!(value instanceof String)) {
			value = null;
		}
		String text = (String) value;
		if (text == null) {
			throw new PairingException(PairError.BAD_ANSWER, "no " + key + " in the answer", 4, 0);
		}
		return text;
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
					// When group 2 does not parse as an integer, port is null and no port is
					// written.
					Integer port = StringsKt.toIntOrNull(match.getGroupValues().get(2));
					int defaultPort = lowerScheme.equals("https") ? 443 : 80;
					String host = match.getGroupValues().get(1).toLowerCase(locale);
					return lowerScheme + "://" + host + (port != null && port.intValue() != defaultPort ? ":" + port : "");
				}
			}
		}
		return null;
	}

	/**
	 * Both sides are compared in normalized form, so case and default-port differences do not
	 * matter. A target that cannot be normalized never matches.
	 */
	public static boolean containsAddress(String address, List addresses) {
		String normalized = normalizeAddress(address);
		if (normalized != null && !addresses.isEmpty()) {
			Iterator it = addresses.iterator();
			while (it.hasNext()) {
				if (Intrinsics.areEqual(normalizeAddress(it.hasNext() ? (String) it.next() : ""), normalized)) {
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
	public static Set setOf(Object... elements) {
		if (elements.length <= 0) {
			return SetsKt.emptySet();
		}
		if (elements.length != 1) {
			LinkedHashSet set = new LinkedHashSet(MapsKt.mapCapacity(elements.length));
			for (Object element : elements) {
				set.add(element);
			}
			return set;
		}
		Set singleton = Collections.singleton(elements[0]);
		Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
		return singleton;
	}

	/**
	 * A single element acts as a whole context, so removing its own key leaves the empty context
	 * and any other key leaves it unchanged.
	 */
	public static CoroutineContext minusKey(CoroutineContext.Element self, CoroutineContext.Key key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return Intrinsics.areEqual(self.getKey(), key) ? EmptyCoroutineContext.INSTANCE : self;
	}

	/**
	 * first must be as long as second or one char longer, and chars alternate starting with first.
	 * For example, "ace" and "bd" give "abcde", while "ab" and "abc" throw.
	 */
	public static String interleave(String first, String second) {
		int lengthDifference = first.length() - second.length();
		if (lengthDifference < 0 || lengthDifference > 1) {
			throw new IllegalArgumentException("Invalid input received");
		}
		StringBuilder sb = new StringBuilder(first.length() + second.length());
		for (int i = 0; i < first.length(); i++) {
			sb.append(first.charAt(i));
			if (second.length() > i) {
				sb.append(second.charAt(i));
			}
		}
		return sb.toString();
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic type erasure makes this cast unchecked, so the original throwable, checked ones
		// included, is thrown unchanged by a method that declares nothing.
		throw (T) thrown;
	}

	public static SharedPreferences getMessagingPreferences(Context context) {
		Context applicationContext = context.getApplicationContext();
		// The given context is used when getApplicationContext returns null.
		if (applicationContext != null) {
			context = applicationContext;
		}
		return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the byte as 0 to 255, or -1 past the end, so magic-byte checks on short arrays fail
	 * rather than throw.
	 */
	public static final int byteAt(int index, byte[] bytes) {
		return index < bytes.length ? bytes[index] & 0xFF : -1;
	}

	public static MediaType parseMediaType(String mediaType) {
		return MediaType.get(mediaType);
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
	 * Returns the bytes only for status 200 with a size from 1 to 1048576 whose leading bytes
	 * match JPEG, PNG or WebP; otherwise it returns null.
	 */
	public static byte[] checkImageBytes(int statusCode, byte[] bytes) {
		Charset charset;
		String format;
		if ((statusCode == 200) && (bytes.length != 0) && (1048576 >= bytes.length)) {
			// JPEG starts with FF D8 FF, and PNG with 0x89 followed by "PNG".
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

	public static void skipField(Parcel parcel, int header) {
		// Skips a field by adding its header size to the current position, after readSize has
		// consumed any explicit size int.
		parcel.setDataPosition(readSize(parcel, header) + parcel.dataPosition());
	}

	/**
	 * A missing or non-list "addresses" gives an empty result. Items that are not maps, or whose
	 * "url" is not a string or fails normalizeHttpsUrl, are dropped, and the rest keep their
	 * order.
	 */
	public static ArrayList parseAddresses(Map map) {
		Object addresses = map.get("addresses");
		List list = ((addresses instanceof List) ? (List) addresses : null);
		Iterable items;
		if (list == null) {
			items = CollectionsKt.emptyList();
		} else {
			items = list;
		}
		ArrayList entries = new ArrayList();
		for (Object item : items) {
			Map entry = ((item instanceof Map) ? (Map) item : null);
			if (entry != null) {
				entries.add(entry);
			}
		}
		ArrayList result = new ArrayList();
		int size = entries.size();
		for (int i = 0; i < size; i++) {
			Map entry = (Map) entries.get(i);
			Object urlValue = entry.get("url");
			String rawUrl = urlValue instanceof String ? (String) urlValue : null;
			String url;
			Address address;
			if (rawUrl != null && (url = AppUtils.normalizeHttpsUrl(rawUrl)) != null) {
				Object pinValue = entry.get("pin");
				String pin = pinValue instanceof String ? (String) pinValue : null;
				// A missing or non-string pin becomes the empty string.
				address = new Address(url, pin == null ? "" : pin);
			} else {
				address = null;
			}
			if (address != null) {
				result.add(address);
			}
		}
		return result;
	}

	/**
	 * The id saved under "server" is used only while it still names a stored entry. Otherwise the
	 * first stored entry's id is returned, or null when none is stored.
	 */
	public static String getPreferredServerId(Context context) {
		TokenStore tokenStore = new TokenStore(context, 1);
		ArrayList allEntries = tokenStore.getAllEntries();
		ArrayList paired = new ArrayList(CollectionsKt.collectionSizeOrDefault(allEntries, 10));
		Iterator it = allEntries.iterator();
		while (it.hasNext()) {
			paired.add(((Server) it.next()).id);
		}
		SharedPreferences prefs = context.getSharedPreferences("bc", Context.MODE_PRIVATE);
		String id = prefs.getString("server", null);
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
				// An unparsable body is treated as an empty map, so errors are still mapped by
				// status code and a 2xx answer returns an empty map.
				responseMap = app.notify.support.AppUtils.parseJsonObject(new String(response.body, Charsets.UTF_8));
			} catch (Exception ignored) {
				responseMap = Collections.emptyMap();
			}
			int code = response.code;
			if (200 <= code && code < 300) {
				return responseMap;
			}
			Object reasonValue = responseMap.get("reason");
			if (!(reasonValue instanceof String)) {
				reasonValue = null;
			}
			String reason = (String) reasonValue;
			if (reason == null) {
				reason = "";
			}
			// 401 with reason "code" is WRONG_CODE, and any other 401 is UNPAIRED. 404 with
			// "action" is NO_ACTION, while other 404s and 405 are BAD_ANSWER. 403 needs "lan" and
			// 409 needs "full"; 429 and 503 map by code alone; everything else is REFUSED.
			PairError pairError = code == 401 && reason.equals("code") ? PairError.WRONG_CODE : code == 401 ? PairError.UNPAIRED : code == 403 && reason.equals("lan") ? PairError.LAN : code == 404 && reason.equals("action") ? PairError.NO_ACTION : code == 409 && reason.equals("full") ? PairError.FULL : code == 429 ? PairError.LIMITED : code == 503 ? PairError.NAS_DOWN : (code == 404 || code == 405) ? PairError.BAD_ANSWER : PairError.REFUSED;
			String message = null;
			Object errorValue = responseMap.get("error");
			if (errorValue instanceof String) {
				message = (String) errorValue;
			}
			if (message == null) {
				// A string "error" field becomes the message; otherwise it is "HTTP " followed by
				// the code.
				message = "HTTP " + code;
			}
			throw new PairingException(pairError, message, code);
		} catch (Throwable error) {
			// This also catches the PairingException thrown just above, and passes it on
			// unchanged.
			throw rethrow(error);
		}
	}

	/**
	 * Works like readString: a zero size gives null, and afterwards the position moves to start
	 * plus size.
	 */
	public static Parcelable readParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
		int size = readSize(parcel, header);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		Parcelable value = (Parcelable) creator.createFromParcel(parcel);
		parcel.setDataPosition(start + size);
		return value;
	}

	/**
	 * Same pattern as readParcelable, using the parcel's own bundle reader.
	 */
	public static Bundle readBundle(Parcel parcel, int header) {
		int size = readSize(parcel, header);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		Bundle bundle = parcel.readBundle();
		parcel.setDataPosition(start + size);
		return bundle;
	}
}
