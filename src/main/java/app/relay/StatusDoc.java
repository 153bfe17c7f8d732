/*
 * Immutable status document: product, version and nas strings, a long timestamp, and two raw lists
 * of items and actions. equals requires every field to match, with the lists compared element by
 * element in order, and hashCode folds the same six fields in the same order.
 */
package app.relay;

import java.util.ArrayList;

public final class StatusDoc {
    public final String product;
    public final String version;
    public final String nas;
    public final long ts;
    /**
     * Raw ArrayList, so element types are set by whoever builds the document.
     */
    public final ArrayList items;
    public final ArrayList actions;

    public StatusDoc(String product, String version, String nas, long ts,
                     ArrayList items, ArrayList actions) {
        this.product = product;
        this.version = version;
        this.nas = nas;
        this.ts = ts;
        this.items = items;
        this.actions = actions;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusDoc)) {
            return false;
        }
        StatusDoc other = (StatusDoc) o;
        // The three strings use plain equals, so none of them may be null here.
        if (!product.equals(other.product)) {
            return false;
        }
        if (!version.equals(other.version)) {
            return false;
        }
        if (!nas.equals(other.nas)) {
            return false;
        }
        if (ts != other.ts) {
            return false;
        }
        if (!items.equals(other.items)) {
            return false;
        }
        if (!actions.equals(other.actions)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int h = product.hashCode() * 31;
        h = h + version.hashCode();
        h = (h * 31) + nas.hashCode();
        // Long.hashCode folds the timestamp's high and low 32 bits together with exclusive or.
        h = (h * 31) + Long.hashCode(ts);
        h = (h * 31) + items.hashCode();
        return (h * 31) + actions.hashCode();
    }

    public String toString() {
        // Builds the text in a StringBuilder, with the fields in declaration order.
        StringBuilder builder = new StringBuilder("StatusDoc(product=");
        builder.append(product).append(", version=").append(version).append(", nas=");
        builder.append(nas).append(", ts=").append(ts).append(", items=");
        builder.append(items).append(", actions=").append(actions).append(")");
        return builder.toString();
    }
}
