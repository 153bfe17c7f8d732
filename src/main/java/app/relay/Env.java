/*
 * Holds an environment's name, source and architecture strings, with equality and hash over all
 * three.
 */
package app.relay;

public final class Env {
    public final String name;
    public final String from;
    public final String arch;

    public Env(String name, String from, String arch) {
        this.name = name;
        this.from = from;
        this.arch = arch;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Env)) {
            return false;
        }
        Env env = (Env) obj;
        // Null-tolerant comparison: two null names count as equal here.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.name, env.name) && kotlin.jvm.internal.Intrinsics.areEqual(this.from, env.from) && kotlin.jvm.internal.Intrinsics.areEqual(this.arch, env.arch);
    }

    @Override
    public final int hashCode() {
        // Combines name, then from, then arch; each must be non-null or this throws
        // NullPointerException, even though equals accepts nulls.
        return this.arch.hashCode() + (this.name.hashCode() * 31 + this.from.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Env(name=").append(this.name).append(", from=").append(this.from).append(", arch=");
        return builder.append(this.arch).append(")").toString();
    }
}
