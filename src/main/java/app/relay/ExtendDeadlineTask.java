/*
 * Function0 task that moves an IdleSocketWatchdog's absolute deadline to startMillis plus
 * extensionMillis; with start 1000 and extension 500 the deadline becomes 1500 unless it already
 * exceeds that, and invoke returns Unit.
 */
package app.relay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Pushes the watchdog's deadline forward, never back
public final class ExtendDeadlineTask implements Function0 {

    public final IdleSocketWatchdog watchdog;
    public final long startMillis;
    public final int extensionMillis;

    public ExtendDeadlineTask(IdleSocketWatchdog watchdog, long startMillis, int extensionMillis) {
        this.watchdog = watchdog;
        this.startMillis = startMillis;
        this.extensionMillis = extensionMillis;
    }

    @Override
    public final Object invoke() {
        long newDeadline = this.startMillis + ((long) this.extensionMillis);
        if (newDeadline > this.watchdog.deadline) {
            this.watchdog.deadline = newDeadline;
        }
        return Unit.INSTANCE;
    }
}
