/*
 * Immutable value describing one file: its path, byte size, text and two flags. equals and
 * hashCode cover all five fields, so two instances match only when every field matches.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

/** A file's content, with its text where it can be read as text. */
public final class GitFile {
    public final String path;
    public final long size;
    public final String text;
    public final boolean tooLarge;
    public final boolean binary;

    public GitFile(String path, long size, String text, boolean tooLarge, boolean binary) {
        this.path = path;
        this.size = size;
        this.text = text;
        this.tooLarge = tooLarge;
        this.binary = binary;
    }

    /**
     * path and text are compared null-safely through Intrinsics.areEqual. size and the two flags
     * are compared as primitives, and the first difference returns false.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GitFile)) {
            return false;
        }
        GitFile other = (GitFile) o;
        if (!Intrinsics.areEqual(path, other.path)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (!Intrinsics.areEqual(text, other.text)) {
            return false;
        }
        if (tooLarge != other.tooLarge) {
            return false;
        }
        if (binary != other.binary) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the later steps, size's hash is added without another multiply by 31. Each boolean
     * adds 1231 when true and 1237 when false.
     */
    public int hashCode() {
        int h = path.hashCode() * 31;
        h = Long.hashCode(size) + h;
        h = (h * 31) + text.hashCode();
        h = (h * 31) + Boolean.hashCode(tooLarge);
        h = (h * 31) + Boolean.hashCode(binary);
        return h;
    }

    public String toString() {
        return "GitFile(path=" + path + ", size=" + size + ", text=" + text + ", tooLarge=" + tooLarge + ", binary=" + binary + ")";
    }
}
