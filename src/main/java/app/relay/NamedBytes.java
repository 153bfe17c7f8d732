package app.relay;

/**
 * The array is stored uncopied, and instances compare by identity only.
 */
public final class NamedBytes {
    public final String name;
    public final byte[] bytes;

    public NamedBytes(String name, byte[] bytes) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bytes, "bytes");
        this.name = name;
        this.bytes = bytes;
    }
}
