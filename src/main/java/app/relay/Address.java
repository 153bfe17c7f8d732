/*
 * Immutable pair of a URL and a pin string; two addresses are equal exactly when both strings
 * match.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class Address {
    public final String pin;
    public final String url;

    public Address(String url, String pin) {
        this.url = url;
        this.pin = pin;
    }

    public final String toString() {
        return "Address(url=" + this.url + ", pin=" + this.pin + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Address)) {
                return false;
            }
            Address address = (Address) obj;
            // Either string differing makes the addresses unequal; areEqual also lets two nulls
            // compare equal.
            if (!Intrinsics.areEqual(this.url, address.url) || !Intrinsics.areEqual(this.pin, address.pin)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Gives 31 times the url hash plus the pin hash; both fields must be non-null here.
        return this.pin.hashCode() + (this.url.hashCode() * 31);
    }
}
