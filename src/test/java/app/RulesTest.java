/*
 * Unit tests for the input-cleaning rules of the two AppUtils classes and for how PairingUtils
 * maps relay answers to PairError kinds. Each test feeds literal inputs to one static helper and
 * checks the result against an expected value, null, an empty string or an expected exception. The
 * tests share no state. note and rep only build inputs.
 */
package app;

import app.http.HttpResponse;
import app.pairing.PairingUtils;
import app.relay.Event;
import app.relay.EventAction;
import app.relay.PairError;
import app.relay.PairingException;
import app.util.AppUtils;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.Test;

import static org.junit.Assert.*;

/** Rules for typed addresses and codes, relay notifications, paths, JSON and relay error answers. */
public class RulesTest {

    @Test
    public void typedAddressIsNormalizedToHttpsOrRejected() {
        String[][] ok = {
            {"  HTTPS://NAS.Example.com  ", "https://nas.example.com/"},
            {"nas.local:8443/x//", "https://nas.local:8443/x/"},
            {"nas.local:443/", "https://nas.local/"},
            {"nas.local:", "https://nas.local/"},
            {"nas.local:65535/a%20b", "https://nas.local:65535/a%20b/"},
            {"[::1]:8443", "https://[::1]:8443/"},
        };
        // The input doubles as the assertion message, so a failure names its case.
        for (String[] c : ok) assertEquals(c[0], c[1], AppUtils.normalizeHttpsUrl(c[0]));
        // Rejected inputs are blank text, plain http, spaces or tabs, a query or fragment, user
        // info, an underscore in the host, a missing host, a port outside 1..65535 or not numeric,
        // malformed brackets, and a double quote.
        String[] bad = {"", "   ", "http://nas.local", "nas .local", "nas.local/a\tb", "nas.local/?a=1",
            "nas.local/#x", "user@nas.local", "nas_box.local", ":8443", "nas.local:0", "nas.local:65536",
            "nas.local:-1", "nas.local:999999", "nas.local:8a", "[]", "[::g]", "[::1]x", "nas.local/a\"b"};
        for (String b : bad) assertNull(b, AppUtils.normalizeHttpsUrl(b));
    }

    @Test
    public void typedCodeIsUppercasedCleanedAndChecked() {
        // Letters are uppercased and the '-' and '.' separators removed, leaving exactly ten
        // characters.
        assertEquals("ABCDEFGHJK", AppUtils.normalizeBase32Code("abcd-efgh.jk"));
        // Look-alike letters become digits: o becomes 0, and i and l become 1. Whitespace and
        // underscores are dropped, which gives "0111234567".
        assertEquals("0111234567", AppUtils.normalizeBase32Code(" o i l 12_34\t567\n"));
        assertEquals("ZYXWVTSRQP", AppUtils.normalizeBase32Code("zyxwvtsrqp"));
        // Refused: a U, nine or eleven characters, punctuation, a slash and an empty code.
        for (String b : new String[] {"ABCDEFGHJU", "ABCDEFGHJ", "ABCDEFGHJKM", "ABCDEFGHJ!", "", "ABCDE/FGHJ"})
            assertNull(b, AppUtils.normalizeBase32Code(b));
    }

    /**
     * Starts from a valid notification (id, type, title), then applies the arguments as key/value
     * pairs so a test changes one field. Keys must be Strings, and an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> note(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", "n1");
        m.put("type", "build");
        m.put("title", "Done");
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * n copies of c, used to reach length limits exactly.
     */
    private static String rep(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    @Test
    public void notificationIsCheckedAndTrimmed() {
        // The id must be 1 to 64 characters: 65 fails and 64 passes.
        assertNull(AppUtils.parseNotification(note("id", "")));
        assertNull(AppUtils.parseNotification(note("id", rep('i', 65))));
        assertNotNull(AppUtils.parseNotification(note("id", rep('i', 64))));
        // The type "addresses" is refused, as is an empty type.
        assertNull(AppUtils.parseNotification(note("type", "addresses")));
        assertNull(AppUtils.parseNotification(note("type", "")));
        // An empty title fails on its own but passes once a text entry is present, even an empty
        // one.
        assertNull(AppUtils.parseNotification(note("title", "")));
        assertNotNull(AppUtils.parseNotification(note("title", "", "text", "")));
        // The "text" entry of a detail map becomes the event's detail.
        assertEquals("d", AppUtils.parseNotification(note("text", "t", "detail", Collections.singletonMap("text", "d"))).detail);

        // After the input below, only six lines survive. The 100-char line is cut to 80. The blank
        // line and the 85-spaces-plus-y line are dropped, which shows lines are cut to 80 before
        // blank ones are removed. The number 7.0 is dropped and the list is capped at six, so f is
        // lost.
        List<Object> lines = Arrays.asList(rep('x', 100), " ", rep(' ', 85) + "y", 7.0, "a", "b", "c", "d", "e", "f");
        List<Object> actions = new ArrayList<>();
        // Actions: the blank-titled one is skipped, a 40-char title is cut to 30, a leading slash
        // leaves the link, the "a//b" link becomes "", and only three are kept, so D is dropped.
        actions.add(note("title", " ", "link", "skip"));
        actions.add(note("title", rep('t', 40), "link", "/logs/1"));
        actions.add(note("title", "B", "link", "a//b"));
        actions.add(note("title", "C"));
        actions.add(note("title", "D"));
        // Level 5 is clamped to 2, the double timestamp becomes a long, and a link containing a
        // space is sanitized to "".
        Event e = AppUtils.parseNotification(note("lines", lines, "actions", actions, "level", 5.0,
            "ts", 1234.0, "link", "/x y"));
        assertEquals(Arrays.asList(rep('x', 80), "a", "b", "c", "d", "e"), e.lines);
        assertEquals(Arrays.asList(new EventAction(rep('t', 30), "logs/1"), new EventAction("B", ""),
            new EventAction("C", "")), e.actions);
        assertEquals(2, e.level);
        assertEquals(1234L, e.ts);
        assertEquals("", e.link);
        // A negative level clamps to 0, while 1 is kept as is.
        assertEquals(0, AppUtils.parseNotification(note("level", -3.0)).level);
        assertEquals(1, AppUtils.parseNotification(note("level", 1.0)).level);
    }

    @Test
    public void linkPathsAndOriginsAreSanitized() {
        // One leading slash is removed while query and fragment are kept. An encoded %2F stays
        // encoded.
        assertEquals("a/b?x=1#f", AppUtils.sanitizePath("/a/b?x=1#f"));
        assertEquals("a%2Fb", AppUtils.sanitizePath("a%2Fb"));
        // java.util.regex recurses per character (Android's ICU regex does not), so a 2000-char path
        // overflows the default test-thread stack: check the 2000 limit on a thread with a big stack.
        String[] out = new String[1];
        // 256L << 20 is 268435456 bytes of stack. join makes the write to out[0] visible to this
        // thread before it is read.
        Thread t = new Thread(null, () -> out[0] = AppUtils.sanitizePath(rep('a', 2000)), "big", 256L << 20);
        t.start();
        try { t.join(); } catch (InterruptedException ie) { throw new AssertionError(ie); }
        assertEquals(rep('a', 2000), out[0]);
        // Every rejection returns "" rather than null, even for a null input. String.valueOf turns
        // null into "null" for the message. The cases are empty, a lone slash, a double slash, a
        // space, a bad percent escape, a quote, and 2001 characters (one past the limit).
        for (String b : new String[] {null, "", "/", "a//b", "a b", "%zz", "a\"b", rep('a', 2001)})
            assertEquals(String.valueOf(b), "", AppUtils.sanitizePath(b));
        // Only scheme, host and port are kept. Anything after them, whether path, query or
        // fragment, is cut.
        assertEquals("https://nas.local:8443", AppUtils.extractOrigin("https://nas.local:8443/x?y"));
        assertEquals("https://h", AppUtils.extractOrigin("https://h?q"));
        assertEquals("https://h", AppUtils.extractOrigin("https://h#f"));
        // No scheme, an empty host, or no "://" at all gives null.
        assertNull(AppUtils.extractOrigin("://host"));
        assertNull(AppUtils.extractOrigin("https:///path"));
        assertNull(AppUtils.extractOrigin("nas.local"));
    }

    @Test
    public void jsonNumbersAreDoublesAndIntegralOnesWrittenAsLong() {
        Map m = app.notify.support.AppUtils.parseJsonObject(" {\"a\":1,\"b\":[-2.5e1,true,null],\"c\":\"\\u0041\\n\"} ");
        assertEquals(1.0, m.get("a"));
        assertEquals(Arrays.asList(-25.0, true, null), m.get("b"));
        assertEquals("A\n", m.get("c"));
        // The parser is strict: the top level must be an object, and leading zeros, trailing text,
        // a bare "1.", single quotes and trailing commas all throw IllegalArgumentException.
        for (String b : new String[] {"[1]", "{\"a\":01}", "{} x", "{\"a\":1.}", "{'a':1}", "{\"a\":1,}"})
            assertThrows(b, IllegalArgumentException.class, () -> app.notify.support.AppUtils.parseJsonObject(b));
        // Integral doubles are written without a fraction, while 2.5 is kept. 1e15 comes out as
        // "1.0E15", Double.toString's form. Lists mix Integer and Double: 7 and -4.0 give 7 and
        // -4.
        assertEquals("3", app.notify.support.AppUtils.toJsonValue(3.0));
        assertEquals("2.5", app.notify.support.AppUtils.toJsonValue(2.5));
        assertEquals("1.0E15", app.notify.support.AppUtils.toJsonValue(1e15));
        assertEquals("[7,-4,null,true]", app.notify.support.AppUtils.toJsonValue(Arrays.asList(7, -4.0, null, true)));
    }

    /**
     * Runs parseResponse on the status and UTF-8 body with no headers, and returns the
     * PairingException it must throw.
     */
    private static PairingException fail(int code, String body) {
        return assertThrows(PairingException.class, () -> PairingUtils.parseResponse(
            new HttpResponse(code, body.getBytes(StandardCharsets.UTF_8), Collections.emptyMap())));
    }

    @Test
    public void relayAnswersMapToErrorKinds() {
        // A 2xx status other than 200 still parses its body, and a 200 whose body isn't JSON
        // yields an empty map instead of an error.
        assertEquals(Collections.singletonMap("a", 1.0), PairingUtils.parseResponse(
            new HttpResponse(204, "{\"a\":1}".getBytes(StandardCharsets.UTF_8), Collections.emptyMap())));
        assertEquals(Collections.emptyMap(), PairingUtils.parseResponse(
            new HttpResponse(200, "oops".getBytes(StandardCharsets.UTF_8), Collections.emptyMap())));
        // Each row is a status, a reason and the expected kind. The reason only decides within
        // 401, 403, 404 and 409. For example, 404 with "action" is NO_ACTION but 405 with "action"
        // is BAD_ANSWER, and 500 with "code" is REFUSED.
        Object[][] cases = {
            {401, "code", PairError.WRONG_CODE}, {401, "x", PairError.UNPAIRED}, {403, "lan", PairError.LAN},
            {403, "x", PairError.REFUSED}, {404, "action", PairError.NO_ACTION}, {404, "x", PairError.BAD_ANSWER},
            {405, "action", PairError.BAD_ANSWER}, {409, "full", PairError.FULL}, {409, "x", PairError.REFUSED},
            {429, "x", PairError.LIMITED}, {503, "lan", PairError.NAS_DOWN}, {500, "code", PairError.REFUSED},
        };
        for (Object[] c : cases) {
            // The body's "error" text becomes detail and the status becomes code.
            PairingException e = fail((Integer) c[0], "{\"reason\":\"" + c[1] + "\",\"error\":\"why\"}");
            assertEquals(c[0] + " " + c[1], c[2], e.kind);
            assertEquals((int) (Integer) c[0], e.code);
            assertEquals("why", e.detail);
        }
        // A 503 whose body isn't JSON is still NAS_DOWN, and its detail falls back to "HTTP " plus
        // the status.
        PairingException e = fail(503, "not json");
        assertEquals(PairError.NAS_DOWN, e.kind);
        assertEquals("HTTP 503", e.detail);
    }
}
