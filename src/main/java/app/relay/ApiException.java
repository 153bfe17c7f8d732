package app.relay;

/** Unchecked, as Kotlin and Function callers throw it without declaring it. */
public final class ApiException extends RuntimeException {
    public static final int DEFAULT_CODE = 0;
    public final int code;
    public final String detail;
    public final String message;

    public ApiException(int i, String text, String text2) {
        super(text2);
        this.code = i;
        this.detail = text;
        this.message = text2;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
