package app.text;

/**
 * The project's small string helpers: concatenations and a data class hashCode step, one class
 * for every caller.
 */
public final class StringFormatter {
    private StringFormatter() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** withPrefix(404, "HTTP ") is "HTTP 404". */
    public static String withPrefix(int value, String prefix) {
        return prefix + value;
    }

    /** One step of a data class hashCode: (hash + value.hashCode()) * factor. */
    public static int combineHash(int hash, String value, int factor) {
        return (hash + value.hashCode()) * factor;
    }
}
