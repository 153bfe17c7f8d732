/*
 * Immutable pairing record holding a token, an id, a user, a name, a nas text, a list of
 * addresses, a start text, a Product and an optional SignedRemote. equals, hashCode and toString
 * cover all nine fields in declaration order.
 */
package app.relay;

import app.messaging.SignedRemote;
import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class Paired {
    public final String token;
    public final String id;
    public final String user;
    public final String name;
    public final String nas;
    public final ArrayList addresses;
    public final String start;
    public final Product product;
    /**
     * The only field the class treats as nullable: equals compares it null-safely, and hashCode
     * counts null as 0.
     */
    public final SignedRemote remote;

    public Paired(String token, String id, String user, String name, String nas,
                  ArrayList addresses, String start, Product product, SignedRemote remote) {
        this.token = token;
        this.id = id;
        this.user = user;
        this.name = name;
        this.nas = nas;
        this.addresses = addresses;
        this.start = start;
        this.product = product;
        this.remote = remote;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Paired)) {
            return false;
        }
        Paired other = (Paired) o;
        // These seven string and list fields are compared with plain equals, so they are expected
        // to be non-null.
        if (!token.equals(other.token)) {
            return false;
        }
        if (!id.equals(other.id)) {
            return false;
        }
        if (!user.equals(other.user)) {
            return false;
        }
        if (!name.equals(other.name)) {
            return false;
        }
        if (!nas.equals(other.nas)) {
            return false;
        }
        if (!addresses.equals(other.addresses)) {
            return false;
        }
        if (!start.equals(other.start)) {
            return false;
        }
        // product is compared by reference, not with equals.
        if (product != other.product) {
            return false;
        }
        if (!Intrinsics.areEqual(remote, other.remote)) {
            return false;
        }
        return true;
    }

    /**
     * Same 31-based fold as elsewhere. id's hash is added without a multiply, and a null remote
     * contributes 0 to the final step.
     */
    public int hashCode() {
        int h = token.hashCode() * 31;
        h = h + id.hashCode();
        h = (h * 31) + user.hashCode();
        h = (h * 31) + name.hashCode();
        h = (h * 31) + nas.hashCode();
        h = (h * 31) + addresses.hashCode();
        h = (h * 31) + start.hashCode();
        h = (h * 31) + product.hashCode();
        return (h * 31) + (remote == null ? 0 : remote.hashCode());
    }

    public String toString() {
        return "Paired(token=" + token + ", id=" + id + ", user=" + user + ", name=" + name + ", nas=" + nas + ", addresses=" + addresses + ", start=" + start + ", product=" + product + ", remote=" + remote + ")";
    }
}
