package app.relay;

public final class Endpoint {
    public final String host;
    public final int port;
    public final String serverName;
    public final boolean lan;

    /**
     * Port comes first here, unlike the field order. Host and serverName are both strings, so
     * swapping them in a call still compiles.
     */
    public Endpoint(int port, String host, String serverName, boolean lan) {
        i4.h_2.e(host, "host");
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
        return i4.h_2.a(this.host, endpoint.host) && this.port == endpoint.port && i4.h_2.a(this.serverName, endpoint.serverName) && this.lan == endpoint.lan;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. The flag is added without a
        // multiplier, so flipping lan alone shifts the hash by 6.
        return Boolean.hashCode(this.lan) + a0.a_2.a((Integer.hashCode(this.port) + (this.host.hashCode() * 31)) * 31, this.serverName, 31);
    }

    @Override
    public final String toString() {
        return "Endpoint(host=" + this.host + ", port=" + this.port + ", serverName=" + this.serverName + ", lan=" + this.lan + ")";
    }
}
