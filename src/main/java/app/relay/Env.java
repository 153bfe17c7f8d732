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
        return i4.h_2.a(this.name, env.name) && i4.h_2.a(this.from, env.from) && i4.h_2.a(this.arch, env.arch);
    }

    @Override
    public final int hashCode() {
        // name and arch are dereferenced directly, so hashing needs both to be non-null. arch is
        // added last without a multiplier.
        return this.arch.hashCode() + a0.a_2.a(this.name.hashCode() * 31, this.from, 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = a0.a_2.h("Env(name=", this.name, ", from=", this.from, ", arch=");
        return a0.a_2.g(builder, this.arch, ")");
    }
}
