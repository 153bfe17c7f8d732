package app.async;

import h4.Function1;

/**
 * Writes the stamp given at construction under Tracker.stampKey and returns null.
 */
public final /* synthetic */ class ValueTask implements Function1 {
    public final /* synthetic */ long f$0;

    public /* synthetic */ ValueTask(long stamp) {
        this.f$0 = stamp;
    }

    @Override // h4.Function1
    public final Object invoke(Object obj) {
        ((r.b) obj).d(Tracker.stampKey, Long.valueOf(this.f$0));
        return null;
    }
}
