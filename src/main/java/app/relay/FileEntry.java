/*
 * Describes one file listing entry by name, path, kind and size in a long, and compares by all
 * four.
 */
package app.relay;

public final class FileEntry {
    public final String name;
    public final String path;
    public final String kind;
    public final long size;

    public FileEntry(String name, String path, String kind, long size) {
        this.name = name;
        this.path = path;
        this.kind = kind;
        this.size = size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileEntry)) {
            return false;
        }
        FileEntry fileEntry = (FileEntry) obj;
        // Strings use null-tolerant areEqual; size is compared with == on the long.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.name, fileEntry.name) && kotlin.jvm.internal.Intrinsics.areEqual(this.path, fileEntry.path) && kotlin.jvm.internal.Intrinsics.areEqual(this.kind, fileEntry.kind) && this.size == fileEntry.size;
    }

    @Override
    public final int hashCode() {
        // Order is name, path, kind, then size. Long.hashCode xors the high and low 32 bits, so a
        // size of 5 contributes 5 and a size of 2^32 contributes 1.
        return Long.hashCode(this.size) + ((this.name.hashCode() * 31 + this.path.hashCode()) * 31 + this.kind.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("FileEntry(name=").append(this.name).append(", path=").append(this.path).append(", kind=");
        builder.append(this.kind);
        builder.append(", size=");
        builder.append(this.size);
        builder.append(")");
        return builder.toString();
    }
}
