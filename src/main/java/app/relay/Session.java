/*
 * Holds one session: cookie, value, day count, user, a list of addresses, start text and an
 * optional SignedRemote, with equals, hashCode and toString over all seven fields.
 */
package app.relay;

import app.messaging.SignedRemote;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;

public final class Session {
    /**
     * Stored by reference as passed to the constructor, so changing the list later changes this
     * session's equals and hashCode; ArrayList equality is element-wise and order-sensitive.
     */
    public final ArrayList addresses;
    public final int days;
    public final String cookie;
    public final String value;
    public final String user;
    public final String start;
    public final SignedRemote remote;

    public Session(String cookie, String value, int days, String user, ArrayList addresses, String start, SignedRemote remote) {
        this.cookie = cookie;
        this.value = value;
        this.days = days;
        this.user = user;
        this.addresses = addresses;
        this.start = start;
        this.remote = remote;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Session) {
                Session other = (Session) obj;
                // Every field but remote is compared with its own equals, so those six must be
                // non-null; remote may be null and then matches only another null.
                if (this.cookie.equals(other.cookie) && this.value.equals(other.value) && this.days == other.days && this.user.equals(other.user) && this.addresses.equals(other.addresses) && this.start.equals(other.start) && Intrinsics.areEqual(this.remote, other.remote)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in constructor order with factor 31; Integer.hashCode(days) is days
        // itself, and a null remote contributes 0.
        int result = (this.cookie.hashCode() * 31 + this.value.hashCode()) * 31;
        result = ((Integer.hashCode(this.days) + result) * 31 + this.user.hashCode()) * 31;
        result = ((this.addresses.hashCode() + result) * 31 + this.start.hashCode()) * 31;
        SignedRemote remote = this.remote;
        return result + (remote == null ? 0 : remote.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Session(cookie=").append(this.cookie).append(", value=").append(this.value).append(", days=");
        builder.append(this.days).append(", user=").append(this.user).append(", addresses=");
        builder.append(this.addresses).append(", start=").append(this.start).append(", remote=");
        builder.append(this.remote);
        builder.append(")");
        return builder.toString();
    }
}
