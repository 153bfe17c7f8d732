/*
 * Immutable cookie name and value pair with value equality, plus two patterns bounding what a name
 * or value may contain.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class TileCookie {
    /**
     * One to 64 token characters: letters, digits, hyphen and the listed punctuation, as HTTP
     * token syntax allows.
     */
    public static final Regex NAME_PATTERN = new Regex("^[!#$%&'*+.^_`|~0-9A-Za-z-]{1,64}$");
    /**
     * One to 512 printable ASCII characters, excluding space, double quote, comma, semicolon and
     * backslash.
     */
    public static final Regex VALUE_PATTERN = new Regex("^[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]{1,512}$");
    public final String name;
    public final String value;

    public TileCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileCookie)) {
            return false;
        }
        TileCookie tileCookie = (TileCookie) obj;
        return Intrinsics.areEqual(this.name, tileCookie.name) && Intrinsics.areEqual(this.value, tileCookie.value);
    }

    public final int hashCode() {
        return (this.name.hashCode() * 31) + this.value.hashCode();
    }

    public final String toString() {
        return "TileCookie(name=" + this.name + ", value=" + this.value + ")";
    }
}
