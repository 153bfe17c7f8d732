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



    public AddressList(long made, String str, String str2, int i,
            String str3, boolean z, ArrayList<ListAddr> arrayList) {
        this.made = made;
        this.nas = str;
        this.name = str2;
        this.port = i;
        this.pin = str3;
        this.remote = z;
        this.addrs = arrayList;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddressList)) {
            return false;
        }
        AddressList addressList = (AddressList) obj;
        return this.made == addressList.made && this.nas.equals(addressList.nas) && this.name.equals(addressList.name) && this.port == addressList.port && this.pin.equals(addressList.pin) && this.remote == addressList.remote && this.addrs.equals(addressList.addrs);
    }

    public final int hashCode() {
        int hashCode = (Long.hashCode(this.made) * 31) + this.nas.hashCode();
        String str = this.name;
        return ((((((hashCode * 31) + str.hashCode()) * 31 + this.port) * 31 + this.pin.hashCode()) * 31 + Boolean.hashCode(this.remote)) * 31) + this.addrs.hashCode();
    }

    public final String toString() {
        return "AddressList(made=" + this.made + ", nas=" + this.nas + ", name=" + this.name + ", port=" + this.port + ", pin=" + this.pin + ", remote=" + this.remote + ", addrs=" + this.addrs + ")";
    }
}
