package app.relay;

public final class ListAddr {

    public final String host;

    public final String kind;

    public ListAddr(String host, String kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListAddr)) {
            return false;
        }
        ListAddr listAddr = (ListAddr) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.host, listAddr.host) && kotlin.jvm.internal.Intrinsics.areEqual(this.kind, listAddr.kind);
    }

    @Override
    public final int hashCode() {
        // Host "a" (97) and kind "b" (98) hash to 97 × 31 + 98 = 3105. Both must be non-null.
        return this.kind.hashCode() + (this.host.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ListAddr(host=" + this.host + ", kind=" + this.kind + ")";
    }
}
