/*
 * Gathers static helpers that hold no state: index-range checks that build readable exception
 * messages, and readers that turn loosely typed maps into file entries and repository records. It
 * also parses HTTP status lines and TLS version names, reads raw request headers from a socket and
 * reads a whole stream. Android lookups for cameras, labels and logging sit alongside these. The
 * map readers skip values of the wrong type instead of failing. readAllBytes relies on
 * concatBuffers to join its queue of chunks. writeBytes is the one abstract member and is left to
 * subclasses.
 */
package app.collections;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.telsavex.bucketcode.App;
import com.telsavex.bucketcode.R;

import kotlin.Pair;
import app.relay.FileEntry;
import app.relay.GitRepo;
import app.relay.Provider;
import app.util.AppUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.Protocol;
import okhttp3.TlsVersion;
import okhttp3.internal.http.StatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class HttpUtils {
    /**
     * Accepts only 0 <= fromIndex <= toIndex <= size. The message names the first broken bound,
     * checking a bad start, then a bad end, then reversed order; e.g. (3, 2, 5) reports end index
     * 2 as less than start index 3.
     */
    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex < fromIndex || toIndex > size) {
            throw new IndexOutOfBoundsException(((fromIndex < 0 || fromIndex > size) ? outOfBoundsMessage(fromIndex, "start index", size) : (toIndex < 0 || toIndex > size) ? outOfBoundsMessage(toIndex, "end index", size) : AppSupport.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(toIndex), Integer.valueOf(fromIndex))).toString());
        }
    }

    /**
     * Returns the message rather than throwing, except that a negative size with a non-negative
     * index throws IllegalArgumentException at once; e.g. (7, "end index", 5) gives "end index (7)
     * must not be greater than size (5)".
     */
    public static String outOfBoundsMessage(int index, String desc, int size) {
        if (index < 0) {
            return AppSupport.format("%s (%s) must not be negative", desc, Integer.valueOf(index));
        }
        if (size < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("negative size: ");
            sb.append(size);
            throw new IllegalArgumentException(sb.toString());
        }
        return AppSupport.format("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(index), Integer.valueOf(size));
    }

    /**
     * When a callback is given it converts every element. Otherwise a null is appended as the text
     * "null" by StringBuilder.append(CharSequence), a Character as its single char, and anything
     * else through toString.
     */
    public static void appendElement(StringBuilder builder, Object element, kotlin.jvm.functions.Function1 callback) throws IOException {
        if (callback != null) {
            builder.append((CharSequence) callback.invoke(element));
        } else if (element == null || (element instanceof CharSequence)) {
            builder.append((CharSequence) element);
        } else if (element instanceof Character) {
            builder.append(((Character) element).charValue());
        } else {
            builder.append(element.toString());
        }
    }

    public abstract void writeBytes(byte[] bytes, int offset, int length) throws IOException;

    /**
     * Joins queued chunks into one array of exactly size bytes, removing them from the deque, and
     * the last chunk used may be only partly copied. The queue must hold at least size bytes in
     * total, or deque.remove throws NoSuchElementException.
     */
    public static byte[] concatBuffers(ArrayDeque deque, int size) {
        if (deque.isEmpty()) {
            return new byte[0];
        }
        byte[] first = (byte[]) deque.remove();
        // A first buffer of exactly the right length is returned itself, not copied. If it is
        // longer, copyOf truncates it, remaining goes negative and the loop is skipped.
        if (first.length == size) {
            return first;
        }
        // E.g. size 300 with chunks of 128 and 512 bytes: the first 128 bytes are copied,
        // remaining is 172, and 172 bytes of the second chunk land at offset 128.
        int remaining = size - first.length;
        byte[] result = Arrays.copyOf(first, size);
        while (remaining > 0) {
            byte[] next = (byte[]) deque.remove();
            int count = Math.min(remaining, next.length);
            System.arraycopy(next, 0, result, size - remaining, count);
            remaining -= count;
        }
        return result;
    }

    /**
     * Puts null before any non-null value, and treats two nulls or the same reference as equal
     * without calling compareTo.
     */
    public static int compareNullable(Comparable a, Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * Only the upper bound is checked, so a negative toIndex passes.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /**
     * Logs at Log.DEBUG. The message is formatted only when that level is enabled for the tag.
     */
    public static void logDebug(String component, String format, Object arg) {
        // The tag is "TRuntime." plus the component, so each component's level can be enabled
        // separately.
        StringBuilder sb = new StringBuilder("TRuntime.");
        sb.append(component);
        String tag = sb.toString();
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, arg));
        }
    }

    /**
     * Scans input from start up to end. With expected false it returns the first digit, ASCII
     * letter, colon, control char other than tab, or char of 127 and above; with expected true it
     * returns the first char outside that set. It returns end when nothing matches, e.g. "12:30
     * GMT" from 0 with expected true gives 5.
     */
    public static int indexOfDelimiter(String input, int start, int end, boolean expected) {
        while (start < end) {
            char c = input.charAt(start);
            boolean dateChar = false;
            // ':' follows '9', '{' follows 'z' and '[' follows 'Z', so these half-open ranges
            // cover exactly the digits and the two letter cases.
            if (((c < ' ' && c != '\t') || c >= 127 || ('0' <= c && c < ':') || (('a' <= c && c < '{') || ('A' <= c && c < '['))) || c == ':') {
                dateChar = true;
            }
            if (dateChar == (!expected)) {
                return start;
            }
            start++;
        }
        return end;
    }

    /**
     * Logs at Log.ERROR.
     */
    public static void logError(String component, String message, Exception e) {
        StringBuilder sb = new StringBuilder("TRuntime.");
        sb.append(component);
        String tag = sb.toString();
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, e);
        }
    }

    /**
     * Keeps only elements of the "entries" list that are maps with a String "name", dropping the
     * rest silently. A missing "path" falls back to the name and a missing "kind" to "file".
     */
    public static Pair parseEntries(Map map) {
        Map entryMap;
        Iterable list = map.get("entries") instanceof List ? (List) map.get("entries") : null;
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        ArrayList maps = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if (next instanceof Map) {
                entryMap = (Map) next;
            } else {
                entryMap = null;
            }
            if (entryMap != null) {
                maps.add(entryMap);
            }
        }
        ArrayList entries = new ArrayList();
        Iterator mapIterator = maps.iterator();
        while (mapIterator.hasNext()) {
            Map entry = (Map) mapIterator.next();
            String name = entry.get("name") instanceof String ? (String) entry.get("name") : null;
            FileEntry fileEntry = null;
            if (name != null) {
                String path = entry.get("path") instanceof String ? (String) entry.get("path") : null;
                String resolvedPath = path == null ? name : path;
                String kind = entry.get("kind") instanceof String ? (String) entry.get("kind") : null;
                if (kind == null) {
                    kind = "file";
                }
                // The size counts only when it is a Double, truncated toward zero (12.9 gives 12);
                // otherwise it is 0. The pair's second value is true only when "truncated" is
                // exactly Boolean.TRUE.
                Object sizeValue = entry.get("size");
                Double size = sizeValue instanceof Double ? (Double) sizeValue : null;
                fileEntry = new FileEntry(name, resolvedPath, kind, size != null ? (long) size.doubleValue() : 0L);
            }
            if (fileEntry != null) {
                entries.add(fileEntry);
            }
        }
        return new Pair(entries, Intrinsics.areEqual(map.get("truncated"), Boolean.TRUE));
    }

    /**
     * Both "/root" and the empty string show the localized home-folder label; any other path comes
     * back unchanged.
     */
    public static final String resolveHomeDir(Context context, String dir) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        if (dir.equals("/root") || dir.length() == 0) {
            String homeLabel = context.getString(R.string.term_home_folder);
            Intrinsics.checkNotNullExpressionValue(homeLabel, "getString(...)");
            return homeLabel;
        }
        return dir;
    }

    public static TlsVersion parseTlsVersion(String javaName) {
        Intrinsics.checkNotNullParameter(javaName, "javaName");
        // The switch narrows the choice by String.hashCode and each case still confirms the name
        // with equals, so only these five exact, case-sensitive names are accepted and anything
        // else throws.
        switch (javaName.hashCode()) {
            case -503070503:
                if (javaName.equals("TLSv1.1")) {
                    return TlsVersion.TLS_1_1;
                }
                break;
            case -503070502:
                if (javaName.equals("TLSv1.2")) {
                    return TlsVersion.TLS_1_2;
                }
                break;
            case -503070501:
                if (javaName.equals("TLSv1.3")) {
                    return TlsVersion.TLS_1_3;
                }
                break;
            case 79201641:
                if (javaName.equals("SSLv3")) {
                    return TlsVersion.SSL_3_0;
                }
                break;
            case 79923350:
                if (javaName.equals("TLSv1")) {
                    return TlsVersion.TLS_1_0;
                }
                break;
        }
        throw new IllegalArgumentException("Unexpected TLS version: ".concat(javaName));
    }

    /**
     * Reads the brand from the application singleton. Calling this before App.instance is set
     * throws UninitializedPropertyAccessException, so the trailing throw null is never reached.
     */
    public static Provider currentVariant() {
        App app = App.instance;
        if (app != null) {
            return app.brand;
        }
        Intrinsics.throwUninitializedPropertyAccessException("current");
        throw null;
    }

    /**
     * A negative request means pick automatically; a non-negative one is used only if it is below
     * the camera count. Returns -1 when there are no cameras or the explicit id is out of range,
     * e.g. requested 5 with 2 cameras gives -1.
     */
    public static int findCameraId(int requested) {
        int cameraId;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            Log.w("e5.d", "No cameras!");
            return -1;
        }
        boolean explicit = requested >= 0;
        if (!explicit) {
            // Without an explicit id, pick the first back-facing camera.
            cameraId = 0;
            while (cameraId < numberOfCameras) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                // CAMERA_FACING_BACK is facing value 0.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                cameraId++;
            }
        } else {
            cameraId = requested;
        }
        // When no camera faces back, the scan ends with cameraId equal to the count and camera 0
        // is used instead.
        if (cameraId >= numberOfCameras) {
            if (explicit) {
                return -1;
            }
            return 0;
        }
        return cameraId;
    }

    /**
     * Owner and name each pass through AppUtils.percentEncode before being joined, giving
     * /api/v1/git/repos/{owner}/{name}.
     */
    public static String gitRepoPath(String owner, String name) {
        StringBuilder sb = new StringBuilder("/api/v1/git/repos/");
        sb.append(AppUtils.percentEncode(owner));
        sb.append("/");
        sb.append(AppUtils.percentEncode(name));
        return sb.toString();
    }

    /**
     * Returns null unless both owner and name are Strings. Text fields default to "", and each
     * flag is true only for Boolean.TRUE, so a missing or non-boolean value reads as false.
     */
    public static GitRepo parseRepo(Map map) {
        String owner = map.get("owner") instanceof String ? (String) map.get("owner") : null;
        if (owner == null) {
            return null;
        }
        String name = map.get("name") instanceof String ? (String) map.get("name") : null;
        if (name == null) {
            return null;
        }
        return new GitRepo(owner, name, getStringOrEmpty("description", map), Intrinsics.areEqual(map.get("private"), Boolean.TRUE), Intrinsics.areEqual(map.get("fork"), Boolean.TRUE), Intrinsics.areEqual(map.get("archived"), Boolean.TRUE), Intrinsics.areEqual(map.get("empty"), Boolean.TRUE), getStringOrEmpty("default_branch", map), getStringOrEmpty("updated", map));
    }

    /**
     * Filters the same way as the first loop of parseEntries but for any key: a non-list value
     * gives an empty list and non-map elements are skipped.
     */
    public static final ArrayList getMapList(String key, Map map) {
        Iterable list = map.get(key) instanceof List ? (List) map.get(key) : null;
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        ArrayList maps = new ArrayList();
        Iterator it = list.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            Map entryMap = null;
            if (!hasNext) {
                return maps;
            }
            Object next = it.next();
            if (next instanceof Map) {
                entryMap = (Map) next;
            }
            if (entryMap != null) {
                maps.add(entryMap);
            }
        }
    }

    /**
     * Accepts "HTTP/1.0 ", "HTTP/1.1 " or "ICY ", then a three-digit code and optionally a space
     * and reason text; an ICY line is reported as HTTP_1_0. E.g. "HTTP/1.1 404 Not Found" gives
     * HTTP_1_1, 404 and "Not Found", while "HTTP/1.1 200" gives an empty message.
     */
    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        int codeStart;
        Intrinsics.checkNotNullParameter(statusLine, "statusLine");
        Protocol protocol = Protocol.HTTP_1_0;
        if (StringsKt.startsWith(statusLine, "HTTP/1.", false)) {
            // Requiring a space at index 8 also ensures that charAt(7), the minor version digit,
            // exists.
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            int minorVersion = statusLine.charAt(7) - '0';
            if (minorVersion == 0) {
                protocol = Protocol.HTTP_1_0;
            } else if (minorVersion != 1) {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            } else {
                protocol = Protocol.HTTP_1_1;
            }
            codeStart = 9;
        } else if (!StringsKt.startsWith(statusLine, "ICY ", false)) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        } else {
            codeStart = 4;
        }
        if (statusLine.length() >= codeStart + 3) {
            try {
                String codeText = statusLine.substring(codeStart, codeStart + 3);
                Intrinsics.checkNotNullExpressionValue(codeText, "this as java.lang.String…ing(startIndex, endIndex)");
                // A non-numeric code raises NumberFormatException, which the catch below turns
                // into a ProtocolException.
                int code = Integer.parseInt(codeText);
                String message = "";
                if (statusLine.length() > codeStart + 3) {
                    if (statusLine.charAt(codeStart + 3) != ' ') {
                        throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                    }
                    String rest = statusLine.substring(codeStart + 4);
                    Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
                    message = rest;
                }
                return new StatusLine(protocol, code, message);
            } catch (NumberFormatException ignored) {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
        }
        throw new ProtocolException("Unexpected status line: ".concat(statusLine));
    }

    /**
     * Returns the first argument when the current provider is BUCKETCODE and the second otherwise.
     * It fails the same way as currentVariant if called before the app instance is set.
     */
    public static int selectByVariant(int bucketcodeValue, int otherValue) {
        if (currentVariant() == Provider.BUCKETCODE) {
            return bucketcodeValue;
        }
        return otherValue;
    }

    /**
     * Returns the header text up to and including the blank line, decoded as ISO-8859-1, paired
     * with every byte received so far, which can include bytes past the headers. Returns null if
     * the deadline passes, the stream ends or 64 KiB arrive with no header end.
     */
    public static Pair readHeaders(Socket socket) throws IOException {
        int headerEnd;
        Intrinsics.checkNotNullParameter(socket, "c");
        // Read until the blank line that ends the headers, within 10 s and 64 KiB.
        long deadline = System.currentTimeMillis() + 10000;
        InputStream inputStream = socket.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (received.size() < 65536) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            // Each read gets only the time that is left, so the deadline bounds the whole
            // exchange; a read that blocks past it throws SocketTimeoutException rather than
            // returning null.
            socket.setSoTimeout((int) remaining);
            // The read length never exceeds what is left under 64 KiB, so received never grows
            // past that cap.
            int read = inputStream.read(chunk, 0, Math.min(4096, 65536 - received.size()));
            if (read < 0) {
                break;
            }
            received.write(chunk, 0, read);
            // The whole buffer is scanned again after every read, so a CRLFCRLF split across two
            // reads is still found.
            byte[] bytes = received.toByteArray();
            Intrinsics.checkNotNull(bytes);
            int lastStart = bytes.length - 4;
            headerEnd = -1;
            // pos stops at bytes.length - 4 so that pos + 3 stays in bounds. Fewer than four
            // bytes skip the scan.
            if (lastStart >= 0) {
                int pos = 0;
                while (true) {
                    byte b = bytes[pos];
                    if (b == 13) {
                        if (bytes[pos + 1] == 10) {
                            if (bytes[pos + 2] == 13) {
                                if (bytes[pos + 3] == 10) {
                                    // headerEnd points just past the second CRLF; e.g. for "GET /
                                    // HTTP/1.1\r\n\r\n" (18 bytes), pos is 14 and headerEnd is 18.
                                    headerEnd = pos + 4;
                                    break;
                                }
                            }
                        }
                    }
                    if (pos == lastStart) {
                        break;
                    }
                    pos++;
                }
            }
            if (headerEnd >= 0) {
                return new Pair(new String(bytes, 0, headerEnd, Charsets.ISO_8859_1), bytes);
            }
        }
        return null;
    }

    /**
     * Missing keys and non-String values both give the empty string.
     */
    public static String getStringOrEmpty(String key, Map map) {
        String result;
        if (map.get(key) instanceof String) {
            result = (String) map.get(key);
        } else {
            result = null;
        }
        return result == null ? "" : result;
    }

    /**
     * Reads to end of stream into a queue of growing chunks, and concatBuffers then joins exactly
     * total bytes. Since highestOneBit(0) is 0, sizes start at 128, quadruple below 4096 and
     * double after that: 128, 512, 2048, 8192, 16384.
     */
    public static byte[] readAllBytes(InputStream source) throws IOException {
        byte[] result;
        ArrayDeque buffers = new ArrayDeque(20);
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
        int total = 0;
        // After exactly the cap has been filled the loop ends, and one extra read decides whether
        // the stream really ended.
        while (total < 2147483639) {
            int chunkSize = Math.min(bufferSize, 2147483639 - total);
            byte[] chunk = new byte[chunkSize];
            buffers.add(chunk);
            int offset = 0;
            while (offset < chunkSize) {
                int read = source.read(chunk, offset, chunkSize - offset);
                // The chunk just added may be only partly filled, and concatBuffers copies only
                // total bytes, so its unused tail is dropped. An empty stream gives a zero-length
                // array.
                if (read == -1) {
                    return concatBuffers(buffers, total);
                }
                offset += read;
                total += read;
            }
            // Growth is computed as a long and clamped, so the multiplication cannot overflow int.
            long grown = (long) bufferSize * (bufferSize < 4096 ? 4 : 2);
            if (grown > Integer.MAX_VALUE) {
                grown = Integer.MAX_VALUE;
            } else if (grown < Integer.MIN_VALUE) {
                grown = Integer.MIN_VALUE;
            }
            bufferSize = (int) grown;
        }
        // A further byte here means the data cannot fit in a single array.
        if (source.read() == -1) {
            result = concatBuffers(buffers, 2147483639);
        } else {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return result;
    }

    /**
     * Turns a few fixed session names into display labels, with "shell" localized from resources;
     * unknown names are returned as given.
     */
    public static final String displayName(Context context, String name) {
        if (name.equals("shell")) {
            String shellLabel = context.getString(R.string.term_shell);
            Intrinsics.checkNotNullExpressionValue(shellLabel, "getString(...)");
            return shellLabel;
        } else if (name.equals("codex")) {
            return "Codex";
        } else {
            if (name.equals("claude")) {
                return "Claude Code";
            }
            if (name.equals("gemini")) {
                return "Gemini";
            }
            return name;
        }
    }

    /**
     * The valid range is 0 <= index < size, unlike checkFromToIndex where an end equal to size is
     * allowed. A negative index is reported first; otherwise a negative size throws
     * IllegalArgumentException.
     */
    public static void checkIndex(int index, int size) {
        String message;
        if (index < 0 || index >= size) {
            if (index < 0) {
                message = AppSupport.format("%s (%s) must not be negative", "index", Integer.valueOf(index));
            } else if (size < 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("negative size: ");
                sb.append(size);
                throw new IllegalArgumentException(sb.toString());
            } else {
                message = AppSupport.format("%s (%s) must be less than size (%s)", "index", Integer.valueOf(index), Integer.valueOf(size));
            }
            throw new IndexOutOfBoundsException(message);
        }
    }
}
