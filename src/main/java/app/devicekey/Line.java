/*
 * Value object for one probed host: its position as index of total in a probe run, and its
 * outcome, which may be null.
 */
package app.devicekey;

import app.relay.ProbeOutcome;
import kotlin.jvm.internal.Intrinsics;

/** One candidate endpoint's progress line and its outcome. */
public final class Line {
    public final String host;
    public final int index;
    public final int total;
    public final ProbeOutcome outcome;

    public Line(String host, int index, int total, ProbeOutcome outcome) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.index = index;
        this.total = total;
        this.outcome = outcome;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Line)) {
            return false;
        }
        Line line = (Line) other;
        if (!Intrinsics.areEqual(host, line.host)) {
            return false;
        }
        if (index != line.index) {
            return false;
        }
        if (total != line.total) {
            return false;
        }
        // Outcome is compared by reference, not with equals.
        return outcome == line.outcome;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual 31 multiplier. A null outcome adds 0, which keeps
        // hashCode consistent with equals.
        int h = host.hashCode();
        h = ((31 * h) + Integer.hashCode(index)) * 31;
        h = ((h + Integer.hashCode(total)) * 31) + (outcome == null ? 0 : outcome.hashCode());
        return h;
    }

    @Override
    public final String toString() {
        return "Line(host=" + host + ", index=" + index + ", total=" + total + ", outcome=" + outcome + ')';
    }
}
