package app.relay;

/** Unchecked, as Kotlin and Function callers throw it without declaring it. */
public final class ApiException extends RuntimeException {
    public static final int DEFAULT_CODE = 0;
    public final int code;
    public final String detail;
    public final String message;

    public ApiException(int code, String detail, String message) {
        super(message);
        this.code = code;
        this.detail = detail;
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
