package app.relay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable snapshot of a terminal session: identity, environment, tool, directory, resume data,
 * start and end, exit code and signal, and the running, lost and waiting flags. Value equality
 * covers all thirteen fields and the hash folds them in constructor order.
 */
public final class TermSession {
    public final String dir;
    public final String env;
    /**
     * May be null; hashCode maps a null value to 0.
     */
    public final String ended;
    /**
     * Boxed so it can be null, which the hash also maps to 0.
     */
    public final Integer exitCode;
    public final String id;
    public final boolean lost;
    public final boolean running;
    public final String signal;
    public final String started;
    public final String tool;
    public final boolean waiting;
    public final String waitingSince;
    public final String resume;

    /**
     * Eight String parameters appear among the thirteen, so positional mix-ups compile without
     * error; match each argument to its parameter name.
     */
    public TermSession(String id, String env, String tool, String dir, String resume, String started, boolean running, String ended, Integer exitCode, String signal, boolean lost, boolean waiting, String waitingSince) {
        super();
        this.id = id;
        this.env = env;
        this.tool = tool;
        this.dir = dir;
        this.resume = resume;
        this.started = started;
        this.running = running;
        this.ended = ended;
        this.exitCode = exitCode;
        this.signal = signal;
        this.lost = lost;
        this.waiting = waiting;
        this.waitingSince = waitingSince;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TermSession)) {
            return false;
        }
        TermSession termSession = (TermSession) obj;
        // Compares every field, booleans by value and the rest through areEqual, which also treats
        // two nulls as equal.
        return Intrinsics.areEqual(this.id, termSession.id) && Intrinsics.areEqual(this.env, termSession.env) && Intrinsics.areEqual(this.tool, termSession.tool) && Intrinsics.areEqual(this.dir, termSession.dir) && Intrinsics.areEqual(this.resume, termSession.resume) && Intrinsics.areEqual(this.started, termSession.started) && this.running == termSession.running && Intrinsics.areEqual(this.ended, termSession.ended) && Intrinsics.areEqual(this.exitCode, termSession.exitCode) && Intrinsics.areEqual(this.signal, termSession.signal) && this.lost == termSession.lost && this.waiting == termSession.waiting && Intrinsics.areEqual(this.waitingSince, termSession.waitingSince);
    }

    public final int hashCode() {
        // Folds id through running with multiply-by-31 steps; these string fields are
        // dereferenced, so they must be non-null.
        int hashCode = ((((((((((((this.id.hashCode() * 31) + this.env.hashCode()) * 31) + this.tool.hashCode()) * 31) + this.dir.hashCode()) * 31) + this.resume.hashCode()) * 31) + this.started.hashCode()) * 31) + Boolean.hashCode(this.running)) * 31;
        String ended = this.ended;
        // Only ended and exitCode get a null guard, each mapping null to 0.
        int endedHash = ended == null ? 0 : ended.hashCode();
        Integer exitCode = this.exitCode;
        int exitCodeHash = exitCode == null ? 0 : exitCode.hashCode();
        // signal is dereferenced here, so it must be non-null when hashing.
        int partialHash = (((((hashCode + endedHash) * 31) + exitCodeHash) * 31) + this.signal.hashCode()) * 31;
        // waitingSince is dereferenced as well, so only ended and exitCode may be null for
        // hashing.
        return ((((partialHash + Boolean.hashCode(this.lost)) * 31) + Boolean.hashCode(this.waiting)) * 31) + this.waitingSince.hashCode();
    }

    public final String toString() {
        // Lists fields in constructor order, printing null for an absent ended or exitCode.
        StringBuilder sb = new StringBuilder("TermSession(id=");
        sb.append(this.id);
        sb.append(", env=");
        sb.append(this.env);
        sb.append(", tool=");
        sb.append(this.tool);
        sb.append(", dir=");
        sb.append(this.dir);
        sb.append(", resume=");
        sb.append(this.resume);
        sb.append(", started=");
        sb.append(this.started);
        sb.append(", running=");
        sb.append(this.running);
        sb.append(", ended=");
        sb.append(this.ended);
        sb.append(", exitCode=");
        sb.append(this.exitCode);
        sb.append(", signal=");
        sb.append(this.signal);
        sb.append(", lost=");
        sb.append(this.lost);
        sb.append(", waiting=");
        sb.append(this.waiting);
        sb.append(", waitingSince=");
        sb.append(this.waitingSince);
        sb.append(")");
        return sb.toString();
    }
}
