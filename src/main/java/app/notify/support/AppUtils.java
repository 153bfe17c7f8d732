/*
 * Static helpers shared across the app: parcel writers that frame each field with an id header and
 * a back-patched byte length, argument checks, small numeric and character helpers, a minimal JSON
 * reader and writer, HTTP protocol and status-line handling, and event notifications.
 * showEventNotification is the largest path: it records a server/event key in a bounded "seen"
 * list in the token store's preferences, builds the text, may download and downsample an image,
 * and then posts a notification whose tap and button intents come from createPanelIntent. Every
 * parcel writer depends on beginHeader returning the position just after a placeholder length,
 * which finishHeader later overwrites.
 */
package app.notify.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telsavex.bucketcode.R;
import com.telsavex.phone.PanelActivity;

import app.collections.HttpUtils;

import app.devicekey.BaseActivity;
import app.devicekey.RelayManager;
import app.devicekey.Server;

import app.callbacks.ConsumerHandler;

import app.http.HttpResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import app.net.http.JsonParser;

import app.messaging.PinStore;
import app.messaging.TokenStore;

import app.pairing.PairingUtils;

import app.relay.ApiException;
import app.relay.Event;
import app.relay.EventAction;
import app.relay.PinnedTile;
import app.relay.Provider;
import app.relay.ServerApi;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import okhttp3.Protocol;

public abstract class AppUtils {
   public static Context appContext;

   public static Boolean cachedFlag;

   /**
    * A null value writes nothing, not even the header, so this field id never appears in the
    * parcel.
    */
   public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
      if (value == null) {
         return;
      }
      int start = beginHeader(parcel, id);
      value.writeToParcel(parcel, flags);
      finishHeader(parcel, start);
   }

   public static void writeStringField(Parcel parcel, int id, String value) {
      if (value == null) {
         return;
      }
      int start = beginHeader(parcel, id);
      parcel.writeString(value);
      finishHeader(parcel, start);
   }

   /**
    * Layout after the header is a count, then for each element either 0 for null or a size int
    * followed by the element's bytes. The size is first written as a placeholder 1 and then
    * patched: an element that writes 12 bytes has 12 stored at lengthPos, and the position returns
    * to bodyEnd so that later writes append.
    */
   public static void writeParcelableArray(Parcel parcel, int id, Parcelable[] values, int flags) {
      if (values == null) {
         return;
      }
      int start = beginHeader(parcel, id);
      int length = values.length;
      parcel.writeInt(length);
      for (int index = 0; index < length; index++) {
         Parcelable parcelable = values[index];
         if (parcelable == null) {
            parcel.writeInt(0);
         } else {
            int lengthPos = parcel.dataPosition();
            parcel.writeInt(1);
            int bodyStart = parcel.dataPosition();
            parcelable.writeToParcel(parcel, flags);
            int bodyEnd = parcel.dataPosition();
            parcel.setDataPosition(lengthPos);
            parcel.writeInt(bodyEnd - bodyStart);
            parcel.setDataPosition(bodyEnd);
         }
      }
      finishHeader(parcel, start);
   }

   /**
    * Same element framing as writeParcelableArray, but elements are always written with flags 0.
    * Each element is cast to Parcelable, so a non-Parcelable entry throws ClassCastException
    * partway through the write.
    */
   public static void writeParcelableList(Parcel parcel, int id, List list) {
      if (list == null) {
         return;
      }
      int start = beginHeader(parcel, id);
      int size = list.size();
      parcel.writeInt(size);
      for (int index = 0; index < size; index++) {
         Parcelable parcelable = (Parcelable) list.get(index);
         if (parcelable == null) {
            parcel.writeInt(0);
         } else {
            int lengthPos = parcel.dataPosition();
            parcel.writeInt(1);
            int bodyStart = parcel.dataPosition();
            parcelable.writeToParcel(parcel, 0);
            int bodyEnd = parcel.dataPosition();
            parcel.setDataPosition(lengthPos);
            parcel.writeInt(bodyEnd - bodyStart);
            parcel.setDataPosition(bodyEnd);
         }
      }
      finishHeader(parcel, start);
   }

   /**
    * Packs two values into one int, with high shifted into the upper 16 bits. For example, low 3
    * and high 2 give 0x00020003. A low value that does not fit in 16 unsigned bits spills its bits
    * into the high half.
    */
   public static void writeShortPair(Parcel parcel, int low, int high) {
      parcel.writeInt(low | (high << 16));
   }

   /**
    * Only the first count entries are checked, and a count larger than the array length throws
    * ArrayIndexOutOfBoundsException. The builder capacity is the 9 characters of "at index " plus
    * the digits of the index, so index 4 gives the message "at index 4".
    */
   public static void checkElementsNotNull(Object[] elements, int count) {
      for (int index = 0; index < count; index++) {
         if (elements[index] == null) {
            int length = String.valueOf(index).length();
            StringBuilder sb = new StringBuilder(length + 9);
            sb.append("at index ");
            sb.append(index);
            String message = sb.toString();
            throw new NullPointerException(message);
         }
      }
   }

   /**
    * The first int carries id in its low 16 bits with the upper 16 bits all set, and the second
    * int is a zero length placeholder. The returned position must be passed to finishHeader after
    * the payload is written.
    */
   public static int beginHeader(Parcel parcel, int id) {
      parcel.writeInt(id | 0xffff0000);
      parcel.writeInt(0);
      return parcel.dataPosition();
   }

   /**
    * The int at start - 4 is the placeholder written by beginHeader, and it is replaced with the
    * payload byte count. For example, start 8 and end 40 store 32 at position 4, then the position
    * goes back to 40.
    */
   public static void finishHeader(Parcel parcel, int start) {
      int end = parcel.dataPosition();
      parcel.setDataPosition(start - 4);
      parcel.writeInt(end - start);
      parcel.setDataPosition(end);
   }

   public static void requireNonNull(Object value, String message) {
      if (value == null) {
         throw new NullPointerException(message);
      }
   }

   public abstract List lookupValues(String key, List values);

   /**
    * Accepts radixes 2 through 36 inclusive; anything else throws, with the valid range shown in
    * the message.
    */
   public static void checkRadix(int radix) {
      if (!(2 <= radix && radix < 37)) {
         throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
      }
   }

   /**
    * Bounds are checked before ordering, so (-1, 3, 10) throws IndexOutOfBoundsException while (5,
    * 3, 10) throws IllegalArgumentException. Equal indices pass and describe an empty range.
    */
   public static void checkRangeIndices(int from, int to, int size) {
      if (from < 0 || to > size) {
         throw new IndexOutOfBoundsException("fromIndex: " + from + ", toIndex: " + to + ", size: " + size);
      }
      if (from > to) {
         throw new IllegalArgumentException("fromIndex: " + from + " > toIndex: " + to);
      }
   }

   /**
    * Euclidean distance, computed in double and narrowed to float. For example, (0, 0) to (3, 4)
    * gives 5.0.
    */
   public static float distance(float x1, float y1, float x2, float y2) {
      double dx = x1 - x2;
      double dy = y1 - y2;
      return (float) Math.sqrt(dy * dy + dx * dx);
   }

   public static float distanceInt(int x1, int y1, int x2, int y2) {
      double dx = x1 - x2;
      double dy = y1 - y2;
      return (float) Math.sqrt(dy * dy + dx * dx);
   }

   /**
    * Without ignoreCase, only exact equality matches. With it, the upper-case forms are compared
    * and then the lower case of those, which catches letters whose upper-case forms differ but
    * whose lower-case forms agree. For example, 'a' and 'A' give true.
    */
   public static final boolean charEqualsIgnoreCase(char first, char second, boolean ignoreCase) {
      if (first == second) {
         return true;
      }
      if (!ignoreCase) {
         return false;
      }
      char upperFirst = Character.toUpperCase(first);
      char upperSecond = Character.toUpperCase(second);
      if (upperFirst != upperSecond && Character.toLowerCase(upperFirst) != Character.toLowerCase(upperSecond)) {
         return false;
      }
      return true;
   }

   public static final String formatCompactNumber(long value) {
      // Chooses thousands, millions or billions from the size of the value and rounds half away
      // from zero, with truncating division. For example, 1499 becomes (1499 + 500) / 1000 = 1,
      // 999499 stays in thousands as 999, 999500 moves to millions as (999500 + 500000) / 1000000
      // = 1, and -1500 becomes -2000 / 1000 = -2.
      long division = value <= -999500000L ? (value - 500000000) / 1000000000 : value <= -999500L ? (value - 500000) / 1000000 : value <= 0L ? (value - 500) / 1000 : value < 999500L ? (value + 500) / 1000 : value < 999500000L ? (value + 500000) / 1000000 : (value + 500000000) / 1000000000;
      return String.format("", Arrays.copyOf(new Object[]{division+""},1));
   }

   /**
    * Matching is exact and case-sensitive. Any unlisted identifier throws IOException naming it.
    */
   public static Protocol parseProtocol(String protocol) throws IOException {
      if (protocol.equals("http/1.0")) {
         return Protocol.HTTP_1_0;
      } else if (protocol.equals("http/1.1")) {
         return Protocol.HTTP_1_1;
      } else if (protocol.equals("h2_prior_knowledge")) {
         return Protocol.H2_PRIOR_KNOWLEDGE;
      } else if (protocol.equals("")) {
         return Protocol.HTTP_2;
      } else if (protocol.equals("spdy/3.1")) {
         return Protocol.SPDY_3;
      } else if (protocol.equals("quic")) {
         return Protocol.QUIC;
      } else {
         throw new IOException("Unexpected protocol: ".concat(protocol));
      }
   }

   /**
    * With a positive step and value below bound, returns the largest number not above bound that
    * is congruent to value modulo step. For example, value 1, bound 10, step 4 gives boundMod 2,
    * valueMod 1, diff 1, so the result is 9. With a negative step and value above bound, it
    * returns the smallest number not below bound with that property. For example, value 10, bound
    * 1, step -4 gives diff 1, so the result is 2. A zero step always throws.
    */
   public static final int roundToStep(int value, int bound, int step) {
      if (step > 0) {
         if (value < bound) {
            int top = bound % step;
            int boundMod = top < 0 ? top + step : top;
            int valueMod = value % step;
            if (valueMod < 0) {
               valueMod += step;
            }
            int diff = (boundMod - valueMod) % step;
            return bound - (diff < 0 ? diff + step : diff);
         }
      } else if (step < 0) {
         if (value > bound) {
            int positiveStep = -step;
            int valueMod = value % positiveStep;
            if (valueMod < 0) {
               valueMod += positiveStep;
            }
            int boundMod = bound % positiveStep;
            if (boundMod < 0) {
               boundMod += positiveStep;
            }
            int diff = (valueMod - boundMod) % positiveStep;
            return (diff < 0 ? diff + positiveStep : diff) + bound;
         }
      } else {
         throw new IllegalArgumentException("Step is zero.");
      }
      // Reached when value is already on or past bound in the step's direction.
      return bound;
   }

   /**
    * Only an ApiException supplies a detail code. Other throwables, a null detail or an unmatched
    * code fall through to the activity's generic errorMessage. Two of the codes share the same
    * unavailable text.
    */
   public static final String getGitErrorMessage(BaseActivity activity, Throwable throwable) {
      String detail = null;
      ApiException apiException = throwable instanceof ApiException ? (ApiException) throwable : null;
      if (apiException != null) {
         detail = apiException.detail;
      }
      if (detail != null) {
         if (detail.equals("disabled")) {
            return activity.getString(R.string.git_off);
         } else if (detail.equals("not_found")) {
            return activity.getString(R.string.git_not_found);
         } else if (detail.equals("not_synced")) {
            return activity.getString(R.string.git_not_synced);
         } else if (detail.equals("forgejo")) {
            return activity.getString(R.string.git_unavailable);
         } else if (detail.equals("unavailable")) {
            return activity.getString(R.string.git_unavailable);
         } else if (detail.equals("no_route")) {
            return activity.getString(R.string.git_needs_update);
         }
      }
      return activity.errorMessage(throwable);
   }

   /**
    * Combining both checks also accepts Unicode space characters such as the no-break space
    * U+00A0, which Character.isWhitespace rejects.
    */
   public static boolean isWhitespaceOrSpace(char ch) {
      return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
   }

   /**
    * The whole text must be one JSON value, with only whitespace around it. The position check
    * rejects anything left after that value, and a top-level value that is not a Map, such as an
    * array, is rejected as well.
    */
   public static Map parseJsonObject(String text) {
      JsonParser parser = new JsonParser(text);
      parser.skipWhitespace();
      Object json = parser.readValue();
      parser.skipWhitespace();
      if (parser.pos == text.length()) {
         Map map = json instanceof Map ? (Map) json : null;
         if (map == null)
            throw new IllegalArgumentException("JSON: not an object");
         return map;
      } else throw new IllegalArgumentException("JSON: trailing text at " + parser.pos);
   }

   /**
    * Only exact, upper-case GET and HEAD are excluded, so "get" counts as allowing a body.
    */
   public static final boolean permitsRequestBody(String method) {
      return !(method.equals("GET")) && !(method.equals("HEAD"));
   }

   /**
    * Wraps the text in double quotes and backslash-escapes quotes and backslashes, so a"b becomes
    * "a\"b". Characters at code 32 and above, including non-ASCII, are copied unchanged.
    */
   public static String quoteJson(String text) {
      StringBuilder sb = new StringBuilder("\"");
      int length = text.length();
      int index = 0;
      while (index < length) {
         char ch = text.charAt(index);
         if (ch == '\n') {
            sb.append("");
         } else if (ch == '\r') {
            sb.append("");
         } else if (ch == '\t') {
            sb.append("");
         } else if (ch == '"') {
            sb.append("\\\"");
         } else if (ch == '\\') {
            sb.append("\\\\");
         } else if (ch < 32) {
            sb.append(String.format("", Arrays.copyOf(new Object[]{Integer.valueOf(ch)},1)));
         } else {
            sb.append(ch);
         }
         index++;
      }
      sb.append('\"');
      return sb.toString();
   }

   /**
    * Rounds halves away from zero: 2.5 gives 3, -2.5 gives -3.0 cast to -3, and 2.4 gives 2.
    */
   public static int roundHalfUp(float value) {
      return (int) (value + (value < 0.0f ? -0.5f : 0.5f));
   }

   /**
    * Returns false when the event was already shown or posting throws SecurityException. Otherwise
    * it returns true, including when no NotificationManager is available.
    */
   public static boolean showEventNotification(Context context, TokenStore tokenStore, Server server, Event event, String relayUrl) {
      String serverId = server.id;
      String eventId = event.id;
      boolean fresh;
      // Shown events are remembered so that each one is notified only once.
      synchronized (tokenStore) {
         String storedSeen = tokenStore.prefs.getString("seen", "");
         // Empty pieces are dropped so that an empty preference yields an empty set.
         Iterable storedKeys = StringsKt.split(storedSeen == null ? "" : storedSeen, new char[]{}, false, 0);
         ArrayList nonEmptyKeys = new ArrayList();
         for (Object element : storedKeys) {
            if (((String) element).length() > 0) {
               nonEmptyKeys.add(element);
            }
         }
         // A LinkedHashSet keeps insertion order, so first() is the oldest key when trimming.
         AbstractCollection seen = new LinkedHashSet(nonEmptyKeys);
         String key = server.id + "/" + event.id;
         fresh = !seen.contains(key);
         if (fresh) {
            seen.add(key);
            // The list is capped at 300 keys by evicting the oldest ones.
            while (seen.size() > 300) {
               seen.remove(CollectionsKt.first(seen));
            }
         }
         if (fresh) {
            // The preference is rewritten only when a new key was added.
            tokenStore.prefs.edit().putString("seen", CollectionsKt.joinToString(seen, " ", "", "", -1, "...", null)).apply();
         }
      }
      if (!fresh) {
         return false;
      }
      String serverLabel = server.getLabel();
      String postTitle = event.title;
      String postBody = event.detail;
      // When the event has a title, the server label moves to the subtext; otherwise the label
      // becomes the title and there is no subtext.
      String title = postTitle.length() > 0 ? postTitle : serverLabel;
      String subText = postTitle.length() > 0 ? serverLabel : "";
      // Events with level 2 or higher go to the "errors" channel, and all others go to "news".
      boolean errorChannel = event.level >= 2;
      // ts is in seconds and is converted to milliseconds, so 5 becomes 5000. A ts of 0 or less
      // leaves when at 0, and then no time is set further down.
      long when = event.ts > 0 ? event.ts * 1000 : 0;
      String openPath = event.link;
      String group = "server-".concat(serverId);
      ArrayList bodyParts = new ArrayList();
      for (Object element : StringsKt.lines(event.detail)) {
         if (((String) element).length() > 0) {
            bodyParts.add(element);
         }
      }
      // The expanded text is the non-empty lines of detail followed by every entry of event.lines,
      // joined with newlines.
      String expanded = CollectionsKt.joinToString(CollectionsKt.plus(bodyParts, event.lines), "\n", "", "", -1, "...", null);
      Iterable actions = event.actions;
      // The id is hashed from the same server/event key as the seen entry, so it is stable for a
      // given pair.
      int notificationId = (server.id + "/" + event.id).hashCode();
      Bitmap bitmap = null;
      // An image is fetched only when the event flags one, a relay URL is given and the server's
      // token decrypts.
      if (event.image && relayUrl != null) {
         String token = tokenStore.getDecryptedValue(server.id);
         if (token != null) {
            byte[] bytes = null;
            ServerApi serverApi = RelayManager.serverApi;
            PinStore pins = server.getPinStore();
            String address = server.base;
            try {
               // The URL is relayUrl without trailing slashes, then the server base, then
               // "/event-image" and the percent-encoded event id.
               String imageBase = StringsKt.trimEnd(relayUrl, '/') + address + "/event-image";
               String imageUrl = imageBase + "" + app.util.AppUtils.percentEncode(eventId);
               HttpResponse response = serverApi.request("GET", imageUrl, pins, token, null, null, 30000, "", false);
               // Any failure in the request or the byte check is swallowed, and the notification
               // is then built without a picture.
               bytes = PairingUtils.checkImageBytes(response.code, response.body);
            } catch (Exception ignored) {
            }
            if (bytes != null) {
               try {
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  // A bounds-only decode reads the dimensions without allocating pixels.
                  options.inJustDecodeBounds = true;
                  BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                  int sample = 1;
                  // The sample doubles while halving again still leaves the longer side at 1024 or
                  // more. For example, 4000 px gives sample 2, since 4000 / 4 = 1000 ends the
                  // loop, while 2047 px keeps sample 1.
                  while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= 1024) {
                     sample *= 2;
                  }
                  BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
                  sampledOptions.inSampleSize = sample;
                  bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampledOptions);
               } catch (Exception ignored) {
               }
            }
         }
      }
      // When detail is empty, the collapsed text falls back to event.lines joined together.
      Notification.Builder builder = (new Notification.Builder(context, (errorChannel ? "errors" : "news")))
              .setSmallIcon(R.drawable.ic_notify)
              .setContentTitle(title)
              .setContentText(postBody.length() == 0 ? CollectionsKt.joinToString(event.lines, "", "", "", -1, "...", null) : postBody)
              .setGroup(group)
              .setContentIntent(createPanelIntent(context, notificationId, server, event, openPath, 0))
              .setAutoCancel(true)
              .setColor(context.getColor(R.color.accent));
      if (bitmap != null) {
         builder.setLargeIcon(bitmap);
         // Passing a null bigLargeIcon hides the large icon in the expanded picture view.
         builder.setStyle((new Notification.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Icon) null).setSummaryText(expanded)));
      } else {
         builder.setStyle(new Notification.BigTextStyle().bigText(expanded));
      }
      // Action indexes start at 1, so their request codes differ from the content intent, which
      // uses 0.
      int index = 0;
      for (Object item : actions) {
         int nextIndex = index + 1;
         // Guard that throws if the counter has wrapped negative.
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
            throw null;
         }
         EventAction action = (EventAction) item;
         index = nextIndex;
         PendingIntent actionIntent = createPanelIntent(context, notificationId, server, event, action.link, index);
         builder.addAction((new Notification.Action.Builder(null, action.title, actionIntent)).build());
      }
      if (!(subText.length() == 0)) {
         builder.setSubText(subText);
      }
      if (when > 0) {
         builder.setWhen(when);
         builder.setShowWhen(true);
      }
      // The seen key is already stored, so an event rejected here with SecurityException is not
      // retried on a later call.
      try {
         NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
         if (notificationManager == null) {
            return true;
         }
         notificationManager.notify(notificationId, builder.build());
      } catch (SecurityException e) {
         return false;
      }
      return true;
   }

   /**
    * The request code notificationId * 4 + action separates actions 0 to 3 of one notification.
    * For example, id 10 with action 2 gives 42.
    */
   public static final PendingIntent createPanelIntent(Context context, int notificationId, Server server, Event event, String openPath, int action) {
      int requestCode = notificationId * 4 + action;
      String serverId = server.id;
      String tile = event.app;
      // Tile extras are added only when the event names an app and the current variant is
      // REPORTICO.
      if (tile.length() > 0 && HttpUtils.currentVariant() == Provider.REPORTICO) {
         PinnedTile pin = null;
         Iterator iterator = server.tiles.iterator();
         while (iterator.hasNext()) {
            PinnedTile candidate = (PinnedTile) iterator.next();
            if (candidate.id.equals(tile)) {
               pin = candidate;
               break;
            }
         }
         String tileTitle;
         if (pin != null) {
            tileTitle = pin.title;
         } else {
            String eventTitle = event.title;
            // Without a matching pinned tile, the event title is used, or the server label when
            // the title is empty, and the group is left empty.
            tileTitle = eventTitle.length() == 0 ? server.getLabel() : eventTitle;
         }
         String tileGroup = pin != null ? pin.group : "";
         Intent intent = (new Intent(context, PanelActivity.class)).putExtra("server", serverId)
                 .putExtra("tile", tile).putExtra("tileTitle", tileTitle).putExtra("tileGroup", tileGroup);
         Intent panelIntent = intent.putExtra("path", openPath).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
         // request code.
         return PendingIntent.getActivity(context, requestCode, panelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
         Intent intent = (new Intent(context, PanelActivity.class)).putExtra("server", serverId);
         Intent panelIntent = intent.putExtra("path", openPath).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         return PendingIntent.getActivity(context, requestCode, panelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      }
   }

   /**
    * Sends the raw request, then reads the first response line one byte at a time until a newline
    * or 200 characters. End of stream before that throws EOFException. The second field of the
    * split line must parse as an int, or IOException is thrown with the line read.
    */
   public static int writeRequestAndReadStatusCode(SSLSocket socket, byte[] request) throws IOException {
      socket.getOutputStream().write(request);
      socket.getOutputStream().flush();
      StringBuilder sb = new StringBuilder();
      InputStream input = socket.getInputStream();
      while (sb.length() < 200) {
         int c = input.read();
         if (c < 0) {
            throw new EOFException("closed without an answer");
         }
         if (c == '\n') {
            break;
         }
         sb.append((char) c);
      }
      List parts = StringsKt.split(sb, new char[]{}, false, 0);
      String statusText = 1 < parts.size() ? (String) parts.get(1) : null;
      Integer code = statusText != null ? StringsKt.toIntOrNull(statusText) : null;
      if (code != null) {
         return code;
      }
      throw new IOException("not HTTP: " + sb);
   }

   /**
    * Integer and Long are printed directly. Other numbers that are finite, integral and below 1e15
    * in magnitude print without a fraction, so 3.0 gives "3", while 2.5 stays "2.5" and 1e15 gives
    * "1.0E15". Maps and Iterables are joined through ConsumerHandler, and any other object is
    * quoted via toString.
    */
   public static String toJsonValue(Object value) {
      if (value == null) return "null";
      if (value instanceof String) return quoteJson((String) value);
      if (value instanceof Boolean) return String.valueOf(((Boolean) value).booleanValue());
      if ((value instanceof Integer) || (value instanceof Long)) return value.toString();
      if (value instanceof Number) {
         double d = ((Number) value).doubleValue();
         if (!(d == Math.floor(d)) || (Double.isInfinite(d)) || Math.abs(d) >= 1.0E15) {
            return String.valueOf(d);
         }
         return String.valueOf((long) d);
      }
      if (value instanceof Map) {
         return CollectionsKt.joinToString(((Map) value).entrySet(), ",", "{", "}", -1, "...", new ConsumerHandler(11));
      }
      return (value instanceof Iterable) ? CollectionsKt.joinToString(((Iterable) value), ",", "[", "]", -1, "...", new ConsumerHandler(12)) : quoteJson(value.toString());
   }

   /**
    * An empty array gives 0, and the sum wraps on int overflow.
    */
   public static int sumInts(int[] values) {
      int sum = 0;
      for (int item : values) sum += item;
      return sum;
   }

   /**
    * Uses the same header framing as the other writers; a null bundle writes nothing.
    */
   public static void writeBundleField(Parcel parcel, int id, Bundle bundle) {
      if (bundle == null) return;
      int start = beginHeader(parcel, id);
      parcel.writeBundle(bundle);
      finishHeader(parcel, start);
   }
}
