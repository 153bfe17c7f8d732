package app.common;

/**
 * A value that may be null, told apart from no value at all (parsePort: kind 16).
 */
public final class ValueHolder {
    public final int kind;
    public final Object value;

    public ValueHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
