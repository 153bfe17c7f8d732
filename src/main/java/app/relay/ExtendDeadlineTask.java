package app.relay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Pushes the watchdog's deadline forward, never back
public final class ExtendDeadlineTask implements Function0 {

    public final IdleSocketWatchdog watchdog;
    public final long startMillis;
    public final int extensionMillis;

    public ExtendDeadlineTask(IdleSocketWatchdog watchdog, long j, int i) {
        this.watchdog = watchdog;
        this.startMillis = j;
        this.extensionMillis = i;
    }

    @Override
    public final Object invoke() {
        long j = this.startMillis + ((long) this.extensionMillis);
        if (j > this.watchdog.deadline) {
            this.watchdog.deadline = j;
        }
        return Unit.INSTANCE;
    }
}
