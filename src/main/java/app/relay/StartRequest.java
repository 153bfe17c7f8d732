/*
 * Immutable start request with env, tool, dir and resume strings. The constructor takes a bit mask
 * that can replace resume with an empty default. Equality covers the four strings, while hashCode
 * and toString also carry fixed cols and rows values of 0.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class StartRequest {
    static {
        kotlin.collections.CollectionsKt.listOf(new String[]{"shell", "claude", "codex", "gemini"});
    }

    public final String env;
    public final String tool;
    public final String dir;
    public final String resume;

    /**
     * Example: a mask of 8 or 9 sets resume to empty whatever was passed, while 0 or 1 keeps the
     * given value. Other bits are ignored here.
     */
    public StartRequest(int defaultsMask, String env, String tool, String dir, String resume) {
        // Bit 8 marks resume as left out; it then defaults to empty.
        if ((defaultsMask & 8) != 0) {
            resume = "";
        }
        this.env = env;
        this.tool = tool;
        this.dir = dir;
        this.resume = resume;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StartRequest)) {
            return false;
        }
        StartRequest other = (StartRequest) o;
        if (!Intrinsics.areEqual(env, other.env)) {
            return false;
        }
        if (!Intrinsics.areEqual(tool, other.tool)) {
            return false;
        }
        if (!Intrinsics.areEqual(dir, other.dir)) {
            return false;
        }
        // resume uses plain equals, so it must not be null, unlike the three fields compared
        // through Intrinsics.areEqual.
        if (!resume.equals(other.resume)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int h = ((env.hashCode() * 31 + tool.hashCode()) * 31) + dir.hashCode();
        h = (h * 31) + resume.hashCode();
        // Two zero terms: each multiplies the total by 31 and adds nothing.
        h = (h * 31) + Integer.hashCode(0);
        return (h * 31) + Integer.hashCode(0);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("StartRequest(env=");
        builder.append(env).append(", tool=").append(tool).append(", dir=");
        builder.append(dir).append(", resume=").append(resume).append(", cols=");
        builder.append(0).append(", rows=").append(0).append(")");
        return builder.toString();
    }
}
