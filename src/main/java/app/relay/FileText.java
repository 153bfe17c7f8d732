/*
 * Holds a file path, its size and its text content, with value equality over all three.
 */
package app.relay;

public final class FileText {
    public final String path;
    public final long size;
    public final String text;

    /**
     * Size comes first in the parameters, before path and text.
     */
    public FileText(long size, String path, String text) {
        this.path = path;
        this.size = size;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileText)) {
            return false;
        }
        FileText fileText = (FileText) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.path, fileText.path) && this.size == fileText.size && kotlin.jvm.internal.Intrinsics.areEqual(this.text, fileText.text);
    }

    @Override
    public final int hashCode() {
        // Path first, then size via Long.hashCode, then text; path and text must be non-null or
        // hashing throws.
        return this.text.hashCode() + ((Long.hashCode(this.size) + (this.path.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "FileText(path=" + this.path + ", size=" + this.size + ", text=" + this.text + ")";
    }
}
