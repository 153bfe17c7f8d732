/*
 * Background pairing step. It generates a random id, gets or creates a device key for it, and asks
 * the server to pair using the address, base path, pin, pairing code and device name. If the
 * server reports the product this build expects, a Server record is built, merged with any signed
 * remote data, saved with its token and returned. On any failure, the key store entry for the id
 * is deleted and the original exception is rethrown unchecked.
 */
package app.devicekey;

import com.telsavex.bucketcode.App;
import com.telsavex.phone.PairActivity;

import app.collections.AppSupport;
import app.collections.HttpUtils;
import app.keys.KeyResult;
import app.messaging.PinStore;
import app.messaging.SignedRemote;
import app.messaging.TokenStore;
import app.relay.Paired;
import app.relay.Product;
import app.relay.PairError;
import app.relay.PairingException;
import app.relay.RelayUtil;
import app.util.AppUtils;

import java.security.KeyStore;
import java.security.SecureRandom;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class PairingTask implements Function0 {
    public final String pin;
    public final PairActivity activity;
    public final String address;
    public final String base;
    public final String code;

    public PairingTask(String pin, PairActivity activity, String address, String base, String code) {
        this.pin = pin;
        this.activity = activity;
        this.address = address;
        this.base = base;
        this.code = code;
    }

    @Override
    public final Object invoke() {
        try {
            PairActivity pairActivity = this.activity;
            String address = this.address;
            String base = this.base;
            String code = this.code;
            // Twelve random bytes give a 16-character base64url id with no padding, since 12 is a
            // multiple of 3. The same id is used for the device key and for the key store entry
            // deleted on failure.
            byte[] nonceBytes = new byte[12];
            new SecureRandom().nextBytes(nonceBytes);
            String id = RelayUtil.base64UrlEncode(nonceBytes);

            String pin = this.pin;
            // The pin list given to the pair request contains only this task's pin.
            PinStore pins = new PinStore(CollectionsKt.listOf(pin));

            Exception failure;
            try {
                // getOrCreateDeviceKey may return null; in that case no public key is sent and the key info
                // is empty.
                KeyResult keyResult = DeviceKeys.defaultInstance.getOrCreateDeviceKey(pairActivity, id);
                RelayManager relayManager = RelayManager.INSTANCE;
                Paired paired = RelayManager.serverApi.pair(address, base, pins, code, relayManager.deviceName(pairActivity),
                        keyResult != null ? (byte[]) keyResult.publicKey : null,
                        keyResult != null ? (String) keyResult.keyInfo : "");

                Product product = paired.product;

                // A server whose product differs from the current variant's backend fails with
                // OTHER_PRODUCT. That failure also goes through the key cleanup below.
                if (HttpUtils.currentVariant().backend == product) {
                    long now = System.currentTimeMillis();

                    // mergeHostPins combines the typed address and its pin with the addresses the
                    // server returned, and the current time is stored in the record.
                    Server registration = new Server(
                            id,
                            product,
                            base,
                            paired.nas,
                            paired.user,
                            paired.id,
                            AppUtils.mergeHostPins(address, pin, paired.addresses),
                            address,
                            "", "",
                            "",
                            "",
                            null,
                            0, "", false, "", 0L, now,
                            CollectionsKt.emptyList(),
                            false);

                    SignedRemote remote = paired.remote;
                    // When the server returns a signed certificate, it is merged into the
                    // registration before it is stored.
                    Server server = remote != null ? registration.mergeWith(remote)
                            : registration;

                    // The token is handed to TokenStore before the server is returned, so the
                    // caller only gets a server whose save has already run.
                    new TokenStore(pairActivity, 1).save(server, paired.token);
                    return server;
                }
                throw new PairingException(PairError.OTHER_PRODUCT, null, 6, 0);
            } catch (Exception e) {
                failure = e;
            }
            // Pairing did not complete: drop the key created for this id.
            try {
                // Errors while deleting are swallowed, so the caller sees the pairing failure
                // rather than a key store problem.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry("phone-device.".concat(id));
            } catch (Exception ignored) {}
            throw failure;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
