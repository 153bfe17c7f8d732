/*
 * Round-trip test of WebPushCrypto.decryptRecord. encrypt builds one record the way a sender would
 * for the push keys TokenStore holds for "s1", and the test checks the plaintext comes back. The
 * helpers fixed, hmac and concat cover coordinate padding, HMAC-SHA256 and byte joining.
 */
package app.relay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.EcKeyMaterial;
import app.messaging.TokenStore;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebPushCryptoTest {

    @Test
    public void decryptsARecordEncryptedForTheStoredKeys() throws Exception {
        // Supplies the receiver's public key and auth secret, both of which encrypt uses.
        EcKeyMaterial keys = new TokenStore(RuntimeEnvironment.getApplication()).getOrCreatePushKeys("s1");
        byte[] record = encrypt("build done".getBytes(StandardCharsets.UTF_8), keys);
        assertEquals("build done", new String(WebPushCrypto.INSTANCE.decryptRecord(record, keys), StandardCharsets.UTF_8));
    }

    /** A push service's side of RFC 8291 / RFC 8188: one aes128gcm record for the receiver's keys. */
    private static byte[] encrypt(byte[] plain, EcKeyMaterial receiver) throws Exception {
        // Generates a fresh P-256 sender key pair for the message, and uses its curve parameters
        // below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair sender = generator.generateKeyPair();
        ECPublicKey senderPublic = (ECPublicKey) sender.getPublic();
        byte[] ua = receiver.getPublicKey();
        // The receiver key is 65 uncompressed bytes: byte 0 is the 0x04 prefix, bytes 1 to 32 are
        // X and bytes 33 to 64 are Y. They are rebuilt into an ECPublicKey on the sender's curve.
        PublicKey uaKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(ua, 1, 33)), new BigInteger(1, Arrays.copyOfRange(ua, 33, 65))),
                senderPublic.getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(sender.getPrivate());
        agreement.doPhase(uaKey, true);
        // The sender key in the same 65-byte form, with each coordinate padded to 32 bytes by
        // fixed.
        byte[] as = concat(new byte[]{4}, fixed(senderPublic.getW().getAffineX()), fixed(senderPublic.getW().getAffineY()));
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // HMAC keyed by the auth secret over the ECDH secret acts as an HKDF extract. The next
        // line expands it with the info string, both public keys and counter byte 1. One 32-byte
        // block is enough.
        byte[] prkKey = hmac(receiver.getAuthSecret(), agreement.generateSecret());
        byte[] ikm = hmac(prkKey, concat("WebPush: info\0".getBytes(StandardCharsets.US_ASCII), ua, as, new byte[]{1}));
        // A second extract with the random salt. The content key takes the first 16 bytes of its
        // expansion and the nonce the first 12.
        byte[] prk = hmac(salt, ikm);
        byte[] cek = Arrays.copyOf(hmac(prk, concat("Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), new byte[]{1})), 16);
        byte[] nonce = Arrays.copyOf(hmac(prk, concat("Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), new byte[]{1})), 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new GCMParameterSpec(128, nonce));
        // Byte 2 marks the end of the last and only record's content before encryption. doFinal
        // appends the 16-byte GCM tag.
        byte[] body = cipher.doFinal(concat(plain, new byte[]{2}));
        // Header layout: the salt (16 bytes), the record size 4096 as a 4-byte big-endian int, a
        // key-id length of 65, and the sender key as key id, for 86 bytes before the ciphertext.
        return concat(salt, ByteBuffer.allocate(4).putInt(4096).array(), new byte[]{65}, as, body);
    }

    private static byte[] fixed(BigInteger value) {
        // toByteArray may give 33 bytes (a leading sign zero) or fewer than 32. Copying the last
        // min(32, length) bytes right-aligned drops that zero, and a 31-byte value gets one zero
        // in front.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Joins the parts in order into one array.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
