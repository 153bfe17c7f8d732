/*
 * One entry of a file listing as a value: name, path, a directory flag, a size, an author and a
 * date. Equality checks all six fields, and the hash folds them in the same order.
 */
package app.relay;

import java.util.Objects;

public final class TreeEntry {
    public final String name;
    public final String path;
    public final boolean dir;
    public final long size;
    public final String author;
    public final String date;

    public TreeEntry(String name, String path, boolean dir, long size, String author, String date) {
        this.name = name;
        this.path = path;
        this.dir = dir;
        this.size = size;
        this.author = author;
        this.date = date;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TreeEntry)) {
            return false;
        }
        TreeEntry other = (TreeEntry) o;
        if (!Objects.equals(name, other.name)) {
            return false;
        }
        if (!Objects.equals(path, other.path)) {
            return false;
        }
        if (dir != other.dir) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (!Objects.equals(author, other.author)) {
            return false;
        }
        if (!Objects.equals(date, other.date)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode() * 31;
        result = (result + path.hashCode()) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = (Boolean.hashCode(dir) + result) * 31;
        // Long.hashCode XORs the high and low 32 bits, so a size of 4294967296 (2 to the 32)
        // hashes to 1, the same as a size of 1.
        result = (Long.hashCode(size) + result) * 31;
        result = (result + author.hashCode()) * 31;
        return date.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "TreeEntry(name=" + name + ", path=" + path + ", dir=" + dir + ", size=" + size + ", author="
                + author + ", date=" + date + ")";
    }
}
