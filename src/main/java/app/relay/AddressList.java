/*
 * Immutable record of a set of addresses with its creation time, names, port, pin, remote flag and
 * list of ListAddr entries; equality and hashing cover all seven fields.
 */
package app.relay;

import java.util.ArrayList;

public final class AddressList {
    public final ArrayList<ListAddr> addrs;
    public final String name;
    public final String nas;
    public final boolean remote;
    public final long made;
    public final String pin;
    public final int port;



    /**
     * Stores the given list itself, so later changes to that ArrayList show through addrs and
     * change equality and hash.
     */
    public AddressList(long made, String nas, String name, int port,
            String pin, boolean remote, ArrayList<ListAddr> addrs) {
        this.made = made;
        this.nas = nas;
        this.name = name;
        this.port = port;
        this.pin = pin;
        this.remote = remote;
        this.addrs = addrs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddressList)) {
            return false;
        }
        AddressList addressList = (AddressList) obj;
        // Calls equals on nas, name, pin and addrs, so those must be non-null; list equality
        // compares the ListAddr entries in order.
        return this.made == addressList.made && this.nas.equals(addressList.nas) && this.name.equals(addressList.name) && this.port == addressList.port && this.pin.equals(addressList.pin) && this.remote == addressList.remote && this.addrs.equals(addressList.addrs);
    }

    public final int hashCode() {
        // Folds the fields in constructor order, multiplying the running value by 31 before adding
        // each next field.
        int hashCode = (Long.hashCode(this.made) * 31) + this.nas.hashCode();
        return ((((((hashCode * 31) + this.name.hashCode()) * 31 + this.port) * 31 + this.pin.hashCode()) * 31 + Boolean.hashCode(this.remote)) * 31) + this.addrs.hashCode();
    }

    public final String toString() {
        return "AddressList(made=" + this.made + ", nas=" + this.nas + ", name=" + this.name + ", port=" + this.port + ", pin=" + this.pin + ", remote=" + this.remote + ", addrs=" + this.addrs + ")";
    }
}
