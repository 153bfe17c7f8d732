package app.crypto

/**
 * Web Push key material (kind 10): the P-256 private scalar (32 bytes), the public key uncompressed
 * (65 bytes, sent as p256dh) and the 16-byte auth secret.
 */
class EcKeyMaterial(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
    val authSecret: ByteArray,
    val kind: Int,
)
