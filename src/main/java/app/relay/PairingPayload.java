/*
 * Holds the five decoded parts of a pairing payload as one value. equals checks address, pin, code
 * and base with Objects.equals and product by reference, and hashCode folds the same five fields
 * in the same order, so equal payloads hash alike.
 */
package app.relay;

import java.util.Objects;

/// What a pairing payload carries, decoded.
public final class PairingPayload {
    public final String address;
    public final String pin;
    public final String code;
    public final String base;
    public final Product product;

    public PairingPayload(String address, String pin, String code, String base, Product product) {
        this.address = address;
        this.pin = pin;
        this.code = code;
        this.base = base;
        this.product = product;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PairingPayload)) {
            return false;
        }
        PairingPayload other = (PairingPayload) o;
        if (!Objects.equals(address, other.address)) {
            return false;
        }
        if (!Objects.equals(pin, other.pin)) {
            return false;
        }
        if (!Objects.equals(code, other.code)) {
            return false;
        }
        if (!Objects.equals(base, other.base)) {
            return false;
        }
        return product == other.product;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold: ((((address * 31 + pin) * 31 + code) * 31 + base) * 31) +
        // product, where each term is that field's hash.
        int result = address.hashCode() * 31;
        result = (result + pin.hashCode()) * 31;
        result = (result + code.hashCode()) * 31;
        result = (result + base.hashCode()) * 31;
        return product.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The pin and code appear verbatim in this text.
        return "PairingPayload(address=" + address + ", pin=" + pin + ", code=" + code + ", base=" + base
                + ", product=" + product + ")";
    }
}
