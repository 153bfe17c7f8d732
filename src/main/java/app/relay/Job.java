/*
 * Immutable snapshot of a job: id, title, state, a double progress, message, error and log tail.
 * All seven fields take part in equals, hashCode and toString, in declaration order.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class Job {
    public final String id;
    public final String title;
    public final String state;
    /**
     * Stored as a double, and no range is enforced here.
     */
    public final double progress;
    public final String message;
    public final String error;
    public final String logTail;

    public Job(String id, String title, String state, double progress, String message,
               String error, String logTail) {
        this.id = id;
        this.title = title;
        this.state = state;
        this.progress = progress;
        this.message = message;
        this.error = error;
        this.logTail = logTail;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Job)) {
            return false;
        }
        Job other = (Job) o;
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(state, other.state)) {
            return false;
        }
        // Uses Double.compare rather than == so that NaN equals NaN and 0.0 differs from -0.0.
        // This keeps equals consistent with Double.hashCode below.
        if (Double.compare(progress, other.progress) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(message, other.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(error, other.error)) {
            return false;
        }
        if (!Intrinsics.areEqual(logTail, other.logTail)) {
            return false;
        }
        return true;
    }

    /**
     * Starts with id's hash times 31 and adds title's hash. For each later field it multiplies by
     * 31 and adds, and Double.hashCode folds the 64-bit pattern into an int.
     */
    public int hashCode() {
        int h = id.hashCode() * 31;
        h = h + title.hashCode();
        h = (h * 31) + state.hashCode();
        h = (h * 31) + Double.hashCode(progress);
        h = (h * 31) + message.hashCode();
        h = (h * 31) + error.hashCode();
        h = (h * 31) + logTail.hashCode();
        return h;
    }

    public String toString() {
        // StringBuilder chain that prints the fields in declaration order.
        StringBuilder builder = new StringBuilder("Job(id=");
        builder.append(id).append(", title=").append(title).append(", state=");
        builder.append(state).append(", progress=").append(progress).append(", message=");
        builder.append(message).append(", error=").append(error).append(", logTail=");
        builder.append(logTail).append(")");
        return builder.toString();
    }
}
