package app.messaging;

/**
 * How a background job ended, as the callbacks on the main thread receive it: the value it
 * returned, or the failure it threw. Java can't unpack kotlin.Result, so the job's runner
 * (DeferredTask mode 4, CallbackRunnable) makes one of these where the work ends.
 */
public final class Outcome {
    public final Object value;
    public final Throwable error;

    private Outcome(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static Outcome success(Object value) {
        return new Outcome(value, null);
    }

    public static Outcome failure(Throwable error) {
        return new Outcome(null, error);
    }
}
