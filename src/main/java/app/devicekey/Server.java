/*
 * Holds one paired server's record: identity, reachable addresses with their pins, signed list
 * data and relay polling state, all in final fields. Changes are made by building new instances,
 * either through copyWith with a keep mask or through mergeWith. mergeWith checks the stored
 * signed list with verifiedAddressList before deciding whether incoming signed data replaces it.
 * getLabel relies on that same verification path, and getPinStore gathers the address pins that
 * request code passes along with a server call. toJson, equals, hashCode and toString each cover
 * all 21 fields.
 */
package app.devicekey;

import app.text.StringFormatter;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.messaging.PinStore;
import app.messaging.SignedRemote;

import app.relay.Address;
import app.relay.AddressList;
import app.relay.PinnedTile;
import app.relay.Product;
import app.relay.RelayUtil;

import app.notify.support.AppUtils;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Server {
    public final String base;
    public final String cert;
    public final String cursor;
    public final long checkedAt;
    public final String id;
    /**
     * Signed list text checked against sig; toJson writes it under the key "list" rather than its
     * field name.
     */
    public final String listText;
    public final String lastGood;
    public final String lastHost;
    public final String lastState;
    public final String nas;
    public final boolean pushSent;
    public final int relayPort;
    /**
     * mergeWith stores it as base64url text; verifiedAddressList passes it as the third argument
     * of RelayUtil.verifyAndParse.
     */
    public final String sig;
    /**
     * Base64url text that verifiedAddressList decodes to bytes before verification; an empty or
     * undecodable value means no verified list.
     */
    public final String sign;
    public final String user;
    public final String phoneId;
    public final long pairedAt;
    public final Product product;
    public final boolean panelTileOff;
    /**
     * Must be non-null, as the constructor checks; toJson writes each tile as an id, title and
     * group map.
     */
    public final List<PinnedTile> tiles;
    /**
     * Not null-checked, but hashCode, toJson and getPinStore hash or iterate it directly.
     */
    public final List<Address> addresses;

    /**
     * Only base and tiles are checked for null; every other reference is stored as given. Callers
     * must supply non-null id, product, listText, sign and addresses for hashCode, toJson and
     * verifiedAddressList to run without a NullPointerException.
     */
    public Server(String id, Product product, String base, String nas, String user, String phoneId, List addresses, String lastGood, String cert, String sign, String listText, String sig, String lastHost, int relayPort, String cursor, boolean pushSent, String lastState, long checkedAt, long pairedAt, List tiles, boolean panelTileOff) {
        Intrinsics.checkNotNullParameter(base, "base");
        Intrinsics.checkNotNullParameter(tiles, "tiles");
        this.id = id;
        this.product = product;
        this.base = base;
        this.nas = nas;
        this.user = user;
        this.phoneId = phoneId;
        this.addresses = addresses;
        this.lastGood = lastGood;
        this.cert = cert;
        this.sign = sign;
        this.listText = listText;
        this.sig = sig;
        this.lastHost = lastHost;
        this.relayPort = relayPort;
        this.cursor = cursor;
        this.pushSent = pushSent;
        this.lastState = lastState;
        this.checkedAt = checkedAt;
        this.pairedAt = pairedAt;
        this.tiles = tiles;
        this.panelTileOff = panelTileOff;
    }

    /**
     * Each bit set in keepMask keeps the current value, and each bit clear takes the argument. Bits 64
     * through 131072 map to addresses through checkedAt in order. id, product, base, nas, user,
     * phoneId, pairedAt, tiles and panelTileOff are always copied. Example: 2093311 is the 21 low
     * bits minus 3840 (256+512+1024+2048), so only cert, sign, listText and sig are replaced.
     */
    public static Server copyWith(Server server, ArrayList newAddresses, String newLastGood, String newCert, String newSign, String newListText, String newSig, String newLastHost, int newRelayPort, String newCursor, boolean newPushSent, String newLastState, long newCheckedAt, int keepMask) {
        String id = server.id;
        Product product = server.product;
        String base = server.base;
        String nas = server.nas;
        String user = server.user;
        String phoneId = server.phoneId;
        List<Address> addresses = (keepMask & 64) != 0 ? server.addresses : newAddresses;
        String lastGood = (keepMask & 128) != 0 ? server.lastGood : newLastGood;
        String cert = (keepMask & 256) != 0 ? server.cert : newCert;
        String sign = (keepMask & 512) != 0 ? server.sign : newSign;
        String listText = (keepMask & 1024) != 0 ? server.listText : newListText;
        String sig = (keepMask & 2048) != 0 ? server.sig : newSig;
        String lastHost = (keepMask & 4096) != 0 ? server.lastHost : newLastHost;
        int relayPort = (keepMask & 8192) != 0 ? server.relayPort : newRelayPort;
        String cursor = (keepMask & 16384) != 0 ? server.cursor : newCursor;
        boolean pushSent = (keepMask & 32768) != 0 ? server.pushSent : newPushSent;
        String lastState = (keepMask & 65536) != 0 ? server.lastState : newLastState;
        long checkedAt = (keepMask & 131072) != 0 ? server.checkedAt : newCheckedAt;
        long pairedAt = server.pairedAt;
        List<PinnedTile> tiles = server.tiles;
        boolean panelTileOff = server.panelTileOff;
        server.getClass();
        Intrinsics.checkNotNullParameter(base, "base");
        Intrinsics.checkNotNullParameter(tiles, "tiles");
        return new Server(id, product, base, nas, user, phoneId, addresses, lastGood, cert, sign, listText, sig, lastHost, relayPort, cursor, pushSent, lastState, checkedAt, pairedAt, tiles, panelTileOff);
    }

    /**
     * Returns the parsed list, or null when listText or sign is empty or sign does not decode from
     * base64url. A null from RelayUtil.verifyAndParse is passed through, so callers treat null as
     * "no verified list".
     */
    public final AddressList verifiedAddressList() {
        // The empty checks run before any decoding; a null listText or sign throws here rather
        // than returning null.
        if (this.listText.length() == 0 || this.sign.length() == 0) {
            return null;
        }
        byte[] signBytes = RelayUtil.base64UrlDecode(this.sign);
        if (signBytes != null) {
            // Argument order matters: decoded sign bytes first, then the list text, then sig as
            // text.
            return RelayUtil.verifyAndParse(signBytes, this.listText, this.sig);
        }
        return null;
    }

    /**
     * Uses the nas from the decoded list. It falls back to the stored nas when nothing decodes or
     * the decoded value is blank.
     */
    public final String getLabel() {
        AddressList addressList = verifiedAddressList();
        return (addressList == null || StringsKt.isBlank(addressList.nas)) ? this.nas : addressList.nas;
    }

    /**
     * Collects each address's pin in list order, so an empty address list yields an empty
     * PinStore; any throwable from the loop is rethrown unchanged.
     */
    public final PinStore getPinStore() {
        try {
            Iterable addressItems = this.addresses;
            // collectionSizeOrDefault uses the collection's size as the initial capacity, or 10
            // when the Iterable is not a Collection.
            ArrayList pins = new ArrayList(CollectionsKt.collectionSizeOrDefault(addressItems, 10));
            Iterator it = addressItems.iterator();
            while (it.hasNext()) {
                pins.add(((Address) it.next()).pin);
            }
            return new PinStore(pins);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final String toJson() {
        // The array size must equal the number of entries filled below; adding a field means
        // growing it and adding a pair.
        Pair[] pairs = new Pair[21];
        pairs[0] = new Pair("id", this.id);
        // The enum is written by name, so renaming a Product constant changes the JSON.
        pairs[1] = new Pair("product", this.product.name());
        pairs[2] = new Pair("base", this.base);
        pairs[3] = new Pair("nas", this.nas);
        pairs[4] = new Pair("user", this.user);
        pairs[5] = new Pair("phoneId", this.phoneId);
        Iterable addressItems = this.addresses;
        ArrayList addressMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(addressItems, 10));
        Iterator addressIterator = addressItems.iterator();
        while (addressIterator.hasNext()) {
            Address address = (Address) addressIterator.next();
            // Each address becomes a two-key map of url and pin; the pins are the same values
            // getPinStore collects.
            addressMaps.add(MapsKt.mapOf(new Pair[]{new Pair("url", address.url), new Pair("pin", address.pin)}));
        }
        pairs[6] = new Pair("addresses", addressMaps);
        pairs[7] = new Pair("lastGood", this.lastGood);
        pairs[8] = new Pair("cert", this.cert);
        pairs[9] = new Pair("sign", this.sign);
        pairs[10] = new Pair("list", this.listText);
        pairs[11] = new Pair("sig", this.sig);
        pairs[12] = new Pair("lastHost", this.lastHost);
        pairs[13] = new Pair("relayPort", Integer.valueOf(this.relayPort));
        pairs[14] = new Pair("cursor", this.cursor);
        pairs[15] = new Pair("pushSent", Boolean.valueOf(this.pushSent));
        pairs[16] = new Pair("lastState", this.lastState);
        pairs[17] = new Pair("checkedAt", Long.valueOf(this.checkedAt));
        pairs[18] = new Pair("pairedAt", Long.valueOf(this.pairedAt));
        Iterable tileItems = this.tiles;
        ArrayList tileMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(tileItems, 10));
        Iterator tileIterator = tileItems.iterator();
        while (tileIterator.hasNext()) {
            PinnedTile pinnedTile = (PinnedTile) tileIterator.next();
            tileMaps.add(MapsKt.mapOf(new Pair[]{new Pair("id", pinnedTile.id), new Pair("title", pinnedTile.title), new Pair("group", pinnedTile.group)}));
        }
        pairs[19] = new Pair("tiles", tileMaps);
        pairs[20] = new Pair("panelTileOff", Boolean.valueOf(this.panelTileOff));
        // MapsKt.mapOf keeps the pairs' insertion order, so keys reach toJsonValue in the order
        // listed above.
        return AppUtils.toJsonValue(MapsKt.mapOf(pairs));
    }

    /**
     * Compares all 21 fields; Intrinsics.areEqual is null-safe, lists compare element by element
     * through List.equals, and product compares by enum identity.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Server)) {
            return false;
        }
        Server other = (Server) obj;
        return Intrinsics.areEqual(this.id, other.id) && this.product == other.product && Intrinsics.areEqual(this.base, other.base) && Intrinsics.areEqual(this.nas, other.nas) && Intrinsics.areEqual(this.user, other.user) && Intrinsics.areEqual(this.phoneId, other.phoneId) && Intrinsics.areEqual(this.addresses, other.addresses) && Intrinsics.areEqual(this.lastGood, other.lastGood) && Intrinsics.areEqual(this.cert, other.cert) && Intrinsics.areEqual(this.sign, other.sign) && Intrinsics.areEqual(this.listText, other.listText) && Intrinsics.areEqual(this.sig, other.sig) && Intrinsics.areEqual(this.lastHost, other.lastHost) && this.relayPort == other.relayPort && Intrinsics.areEqual(this.cursor, other.cursor) && this.pushSent == other.pushSent && Intrinsics.areEqual(this.lastState, other.lastState) && this.checkedAt == other.checkedAt && this.pairedAt == other.pairedAt && Intrinsics.areEqual(this.tiles, other.tiles) && this.panelTileOff == other.panelTileOff;
    }

    /**
     * Keeps this instance when the stored list decodes and its made value is strictly newer than
     * the incoming one's. Equal made values, or a stored list that does not decode, take the
     * incoming data.
     */
    public final Server mergeWith(SignedRemote remote) {
        Intrinsics.checkNotNullParameter(remote, "g");
        AddressList storedList = verifiedAddressList();
        AddressList incomingList = remote.addressList;
        // Example: stored made 200 and incoming made 150 returns this unchanged; incoming 200 or
        // more, or no verifiable stored list, builds a copy. The incoming cert, sign and sig go
        // through RelayUtil.base64UrlEncode while listText is stored as received. The null, 0 and
        // false arguments are ignored because the mask keeps those fields.
        return (storedList != null && incomingList.made < storedList.made) ? this : copyWith(this, null, null, RelayUtil.base64UrlEncode(remote.cert), RelayUtil.base64UrlEncode(remote.sign), remote.listText, RelayUtil.base64UrlEncode(remote.sig), null, 0, null, false, null, 0L, 2093311);
    }

    /**
     * Uses the 31-multiplier scheme and reads exactly the fields equals compares, in the same
     * order; id, product and addresses are dereferenced without null checks.
     */
    public final int hashCode() {
        int result = StringFormatter.combineHash(StringFormatter.combineHash(StringFormatter.combineHash(StringFormatter.combineHash((this.product.hashCode() + (this.id.hashCode() * 31)) * 31, this.base, 31), this.nas, 31), this.user, 31), this.phoneId, 31);
        List list = this.addresses;
        result = (list.hashCode() + result) * 31;
        // The nullable lastGood and lastHost contribute 0 when null; the other strings go through
        // StringFormatter.combineHash.
        String lastGood = this.lastGood;
        result = StringFormatter.combineHash(StringFormatter.combineHash(StringFormatter.combineHash(StringFormatter.combineHash((result + (lastGood == null ? 0 : lastGood.hashCode())) * 31, this.cert, 31), this.sign, 31), this.listText, 31), this.sig, 31);
        String lastHost = this.lastHost;
        result = (result + (lastHost == null ? 0 : lastHost.hashCode())) * 31;
        result = StringFormatter.combineHash((Integer.hashCode(this.relayPort) + result) * 31, this.cursor, 31);
        result = StringFormatter.combineHash((Boolean.hashCode(this.pushSent) + result) * 31, this.lastState, 31);
        result = (Long.hashCode(this.checkedAt) + result) * 31;
        result = (Long.hashCode(this.pairedAt) + result) * 31;
        result = (this.tiles.hashCode() + result) * 31;
        return Boolean.hashCode(this.panelTileOff) + result;
    }

    /**
     * Prints every field, including cert, sign, listText and sig, in constructor order.
     */
    public final String toString() {
        return "Server(id=" + this.id + ", product=" + this.product + ", base=" + this.base + ", nas=" + this.nas + ", user=" + this.user + ", phoneId=" + this.phoneId + ", addresses=" + this.addresses + ", lastGood=" + this.lastGood + ", cert=" + this.cert + ", sign=" + this.sign + ", listText=" + this.listText + ", sig=" + this.sig + ", lastHost=" + this.lastHost + ", relayPort=" + this.relayPort + ", cursor=" + this.cursor + ", pushSent=" + this.pushSent + ", lastState=" + this.lastState + ", checkedAt=" + this.checkedAt + ", pairedAt=" + this.pairedAt + ", tiles=" + this.tiles + ", panelTileOff=" + this.panelTileOff + ")";
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
