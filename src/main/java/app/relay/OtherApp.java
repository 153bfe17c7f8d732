/*
 * The PairOutcome that carries only the Product a relay reported, with equality, hash and text
 * form all taken from that one field.
 */
package app.relay;

import common.PairOutcome;

/// A relay that answered as another product.
public final class OtherApp extends PairOutcome {
    public final Product product;

    public OtherApp(Product product) {
        this.product = product;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OtherApp)) {
            return false;
        }
        OtherApp other = (OtherApp) o;
        // Compared with ==, so two instances are equal only when they refer to the same Product
        // value.
        return product == other.product;
    }

    @Override
    public final int hashCode() {
        return product.hashCode();
    }

    @Override
    public final String toString() {
        return "OtherApp(product=" + product + ")";
    }
}
