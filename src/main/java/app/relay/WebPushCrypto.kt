/*
 * Creates receiver key material for Web Push and decrypts incoming messages with it.
 * createLocalKeyPair returns the raw private scalar, the uncompressed public point and an auth
 * secret. decryptRecord later rebuilds JCA keys from those bytes using the P-256 parameters in
 * curveHolder. It parses the header, agrees an ECDH secret with the sender's key, derives the
 * content key and nonce through HMAC-SHA256 steps, decrypts with AES-GCM and strips the padding.
 */
package app.relay

import app.crypto.EcKeyMaterial
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Web Push message decryption for the aes128gcm content coding, one record only, and the
 * local key material for it.
 */
object WebPushCrypto {
    /**
     * The curve parameters are built once on first use and shared by both key rebuilds.
     */
    private val curveHolder: Lazy<ECParameterSpec> = lazy(P256Parameters())

    /**
     * A new P-256 key pair (private key as 32 bytes, public key as 65 bytes uncompressed)
     * and a 16-byte auth secret.
     */
    fun createLocalKeyPair(): EcKeyMaterial {
        val random = SecureRandom()

        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"), random)

        val keyPair = keyPairGenerator.generateKeyPair()

        val privateKey = keyPair.private as ECPrivateKey

        // BigInteger.toByteArray is signed and varies in length, so the scalar and both
        // coordinates are brought to 32 bytes.
        val localPrivateKey = privateKey.s.toByteArray().toFixed32Bytes()

        val publicKey = keyPair.public as ECPublicKey
        // The 0x04 marks the uncompressed form: 1 + 32 + 32 = 65 bytes.
        val localPublicKey = byteArrayOf(4) +
                publicKey.w.affineX.toByteArray().toFixed32Bytes() +
                publicKey.w.affineY.toByteArray().toFixed32Bytes()

        val authSecret = ByteArray(16).apply {
            random.nextBytes(this)
        }
        return EcKeyMaterial(localPrivateKey, localPublicKey, authSecret, 10)
    }

    /**
     * Decrypts a message that is a single aes128gcm record whose key id is the sender's
     * public key.
     *
     * @return the plaintext, without padding and delimiter
     */
    fun decryptRecord(message: ByteArray, keyMaterial: EcKeyMaterial): ByteArray {
        // The minimum is 103 bytes: 16 salt, 4 record size, 1 key id length, 65 key id, a 16-byte
        // GCM tag and at least 1 byte for the delimiter.
        require(message.size >= 16 + 4 + 1 + 65 + 16 + 1) {
            "too short for an aes128gcm message"
        }

        val salt = message.slice(0 until 16).toByteArray()

        // The record size is read big-endian, which is ByteBuffer's default.
        val recordSize = ByteBuffer.wrap(message, 16, 4).int
        val senderPublicKeyLength = message[16 + 4].toInt() and 0xFF

        require(senderPublicKeyLength == 65) {
            "the key id must be the sender's 65-byte public key"
        }

        val senderPublicKeyStart = 16 + 4 + 1
        val senderPublicKeyEnd = senderPublicKeyStart + senderPublicKeyLength

        val senderPublicKey = message.slice(senderPublicKeyStart until senderPublicKeyEnd).toByteArray()
        // Everything after the header is taken as one record; for example, a 200-byte message
        // leaves 114 bytes of ciphertext, which the record size must cover.
        val ciphertext = message.slice(senderPublicKeyEnd until message.size).toByteArray()

        // A record size below 18 bytes is refused.
        require(recordSize >= 16 + 2) {
            "one record only"
        }
        // A ciphertext longer than the record size would span several records, and this code
        // handles only one.
        require(ciphertext.size <= recordSize) {
            "one record only"
        }

        // The stored 32-byte scalar is read as unsigned, so a first byte of 0x80 or more does not
        // make it negative.
        val receiverPrivateKey = KeyFactory.getInstance("EC").generatePrivate(
            ECPrivateKeySpec(BigInteger(1, keyMaterial.privateKey), curveHolder.value)
        ) as ECPrivateKey

        // The length is already known to be 65, so this adds the check for the 0x04 prefix.
        require(senderPublicKey.size == 65 && senderPublicKey[0].toInt() == 4) {
            "a P-256 public key is 65 bytes, uncompressed"
        }
        val senderPoint = ECPoint(
            BigInteger(1, senderPublicKey.copyOfRange(1, 33)),
            BigInteger(1, senderPublicKey.copyOfRange(33, 65))
        )

        val senderPublic = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(senderPoint, curveHolder.value)
        ) as ECPublicKey

        val keyAgreement = KeyAgreement.getInstance("ECDH").apply {
            init(receiverPrivateKey)
            doPhase(senderPublic, true)
        }
        // The shared secret is the x coordinate of the ECDH result.
        val sharedSecret = keyAgreement.generateSecret()

        // keying material from the shared secret and the auth secret, then the key with the salt
        val authKey = hmacSha256(keyMaterial.authSecret, sharedSecret)
        // The info binds the receiver's public key first and then the sender's; the trailing 1 is
        // the block counter, so ikm is a single 32-byte expand step.
        val keyInfo = "WebPush: info".toByteArray() + byteArrayOf(0) + keyMaterial.publicKey +
                senderPublicKey + byteArrayOf(1)
        val ikm = hmacSha256(authKey, keyInfo)

        // A second extract step uses the message salt, and cek and iv are each the start of one
        // expand block.
        val prk = hmacSha256(salt, ikm)

        val cek = hmacSha256(prk, "Content-Encoding: aes128gcm".toByteArray() + byteArrayOf(0, 1))
            .copyOf(16)

        // Since only one record is decrypted, the nonce is used unchanged.
        val iv = hmacSha256(prk, "Content-Encoding: nonce".toByteArray() + byteArrayOf(0, 1))
            .copyOf(12)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(cek, "AES")
        val gcmSpec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)

        // doFinal checks the 16-byte tag and throws AEADBadTagException on a wrong key or altered
        // data.
        val decrypted = cipher.doFinal(ciphertext)

        // zero padding, then the delimiter of the last record
        var end = decrypted.size - 1
        // Example: a plaintext ending in 'h', 'i', 0x02, 0x00, 0x00 steps back from the end to the
        // 0x02, and 'h', 'i' is returned.
        while (end >= 0 && decrypted[end].toInt() == 0) {
            end--
        }
        // An all-zero plaintext, or one whose last non-zero byte is not 0x02, is refused.
        if (end < 0 || decrypted[end].toInt() != 2) {
            throw IllegalArgumentException("the last record must end with the delimiter 0x02")
        }
        return decrypted.copyOf(end)
    }

    /** 32 bytes unsigned: a leading sign byte is cut off, a short value is filled with zeros in front. */
    private fun ByteArray.toFixed32Bytes(): ByteArray {
        return when {
            size == 32 -> this
            // Example: a 33-byte value with a leading sign byte keeps its last 32 bytes, and a
            // 31-byte value gets one zero byte in front.
            size > 32 -> slice(size - 32 until size).toByteArray()
            else -> ByteArray(32 - size) + this
        }
    }

    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            // A new Mac is made on each call, so the helper keeps no state between calls.
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(data)
}
