/*
 * Names a host and port to reach, with a server name and a flag for local-network use, and
 * compares by all four.
 */
package app.relay;

public final class Endpoint {
    public final String host;
    public final int port;
    public final String serverName;
    public final boolean lan;

    /**
     * Port comes first in the parameter list even though host is the first field.
     */
    public Endpoint(int port, String host, String serverName, boolean lan) {
        // A null host fails here at construction; serverName gets no such check even though
        // hashCode dereferences it.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        this.serverName = serverName;
        this.lan = lan;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Endpoint)) {
            return false;
        }
        Endpoint endpoint = (Endpoint) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.host, endpoint.host) && this.port == endpoint.port && kotlin.jvm.internal.Intrinsics.areEqual(this.serverName, endpoint.serverName) && this.lan == endpoint.lan;
    }

    @Override
    public final int hashCode() {
        // Hash order is host, port, serverName, lan; Boolean.hashCode gives fixed values for true
        // and false.
        return Boolean.hashCode(this.lan) + ((Integer.hashCode(this.port) + (this.host.hashCode() * 31)) * 31 + this.serverName.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "Endpoint(host=" + this.host + ", port=" + this.port + ", serverName=" + this.serverName + ", lan=" + this.lan + ")";
    }
}
