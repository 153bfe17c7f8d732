package app.relay;

import app.messaging.SignedRemote;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;

public final class Session {
    public final ArrayList addresses;
    public final int days;
    public final String cookie;
    public final String value;
    public final String user;
    public final String start;
    public final SignedRemote remote;

    public Session(String cookie, String value, int i2, String user, ArrayList addresses, String start, SignedRemote remote) {
        this.cookie = cookie;
        this.value = value;
        this.days = i2;
        this.user = user;
        this.addresses = addresses;
        this.start = start;
        this.remote = remote;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Session) {
                Session session = (Session) obj;
                if (this.cookie.equals(session.cookie) && this.value.equals(session.value) && this.days == session.days && this.user.equals(session.user) && this.addresses.equals(session.addresses) && this.start.equals(session.start) && Intrinsics.areEqual(this.remote, session.remote)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = (this.cookie.hashCode() * 31 + this.value.hashCode()) * 31;
        int hashCode2 = ((Integer.hashCode(this.days) + hashCode) * 31 + this.user.hashCode()) * 31;
        int hashCode3 = ((this.addresses.hashCode() + hashCode2) * 31 + this.start.hashCode()) * 31;
        SignedRemote pinStore = this.remote;
        return hashCode3 + (pinStore == null ? 0 : pinStore.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder m = new StringBuilder("Session(cookie=").append(this.cookie).append(", value=").append(this.value).append(", days=");
        m.append(this.days).append(", user=").append(this.user).append(", addresses=");
        m.append(this.addresses).append(", start=").append(this.start).append(", remote=");
        m.append(this.remote);
        m.append(")");
        return m.toString();
    }
}
