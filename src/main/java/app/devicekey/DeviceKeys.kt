/*
 * Creates, reads and checks per-server EC signing key pairs in the Android keystore and turns one
 * into a TLS client credential. getOrCreateDeviceKey reuses an existing pair or generates one,
 * trying StrongBox before the TEE. It proves each new pair with verifyKeyPair before reporting its
 * public key and storage level. loadCredential later pairs the stored private key with a
 * certificate whose public key matches it. The companion helpers reopen the keystore on every call
 * and answer null or "software" instead of throwing, so their callers need no keystore error
 * handling.
 */
package app.devicekey

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Log
import app.callbacks.ConsumerHandler
import app.messaging.TokenStore
import app.keys.KeyResult
import app.relay.FixedKeyManager
import app.relay.PairingException
import app.relay.RelayUtil
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * This phone's device key pairs, one per server, kept in the Android keystore under the
 * alias "phone-device.<serverId>".
 */
class DeviceKeys {

    /**
     * The public key of the server's device key pair and where it is kept. The pair is
     * created if there is none yet: in StrongBox first where the device has it, else in the TEE.
     */
    @Synchronized
    fun getOrCreateDeviceKey(context: Context, serverId: String):
            KeyResult?
    {
        // The alias ties the pair to one server, and loadCredential builds the same string, so the
        // two must stay in step.
        val alias = "phone-device.$serverId"

        // An existing pair is returned as it is, so a server keeps its pair across calls; its
        // storage level is read again each time rather than kept.
        getPublicKeyBytes(alias)?.let { existingPublicKey ->
            val level = getKeyStorageLevel(alias)
            return KeyResult(14, existingPublicKey, level)
        }

        // Example: an API 28 device with StrongBox gets attempts [true, false], so a StrongBox
        // failure falls back to the TEE; any other device gets one TEE attempt and null if that
        // fails.
        val attempts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.packageManager.hasSystemFeature(
                PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        ) {
            listOf(true, false)
        } else {
            listOf(false)
        }
        for (strongBox in attempts) {
            try {
                val spec = KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_SIGN
                ).apply {
                    setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    // DIGEST_NONE must stay allowed: verifyKeyPair signs with NONEwithECDSA, and
                    // without it every new pair would fail that check and be deleted.
                    setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)

                    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setIsStrongBoxBacked(true)
                    }
                }.build()

                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                generator.initialize(spec)
                // The keystore keeps the new pair under the alias together with a self-signed
                // certificate, and getPublicKeyBytes reads the public key from that certificate.
                generator.generateKeyPair()

                // a key pair that cannot sign is deleted again below
                verifyKeyPair(alias)

                // The key is read back from the keystore rather than taken from the returned
                // KeyPair, which is the same path that later calls take.
                val publicKeyBytes = getPublicKeyBytes(alias)!!
                val level = getKeyStorageLevel(alias)
                return KeyResult(14, publicKeyBytes, level)
            } catch (e: Exception) {
                // Any failure above lands here, including a failed test signature, because check
                // in verifyKeyPair throws IllegalStateException.
                val where = if (strongBox)
                    "in StrongBox" else "in the TEE"

                // Only the exception class is logged, not its message.
                Log.w("PhoneApp",
                    "device key $where did not work: ${e.javaClass.simpleName}")
                try {
                    // drop what this attempt left behind before the next one
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    // Deleting the half-made entry keeps the existing-key path above from
                    // returning, on a later call, a pair that failed the test.
                    keyStore.deleteEntry(alias)
                } catch (ignored: Exception) {}
            }
        }
        // Reached only when every attempt threw; the caller gets no reason beyond the log.
        return null
    }

    companion object {
        @JvmField
        val defaultInstance: DeviceKeys = DeviceKeys()
        @JvmField
        val relayRegistrationLock: DeviceKeys = DeviceKeys()

        /**
         * The private key that matches a certificate: the certificate's public key must be
         * the one stored next to the private key.
         */
        fun loadCredential(serverId: String, certBytes: ByteArray): FixedKeyManager? {
            val alias = "phone-device.$serverId"
            // Without a private key there is no credential, whatever certificate is given.
            val privateKey = getPrivateKey(alias)
                ?: return null

            // A certificate that cannot be parsed as X.509 yields null instead of an exception.
            val certificate: X509Certificate = try {
                CertificateFactory.getInstance("X.509")
                    .generateCertificate(certBytes.inputStream()) as X509Certificate
            } catch (ignored: Exception) {
                return null
            }

            // Both sides are X.509-encoded public keys, so equal keys give equal bytes; a
            // certificate for another server's key, or for a pair that was replaced, fails here.
            val certPublic = certificate.publicKey.encoded
            val keyPublic = getPublicKeyBytes(alias)
                ?: return null
            if (!certPublic.contentEquals(keyPublic)) {
                return null
            }

            // The one certificate is the whole chain offered to the server.
            return FixedKeyManager(alias, privateKey, arrayOf(certificate))
        }

        /** Where the key under the alias is kept: "strongbox", "tee" or "software". */
        fun getKeyStorageLevel(alias: String): String
        {
            try {
                // A missing key also answers "software".
                val key = getPrivateKey(alias)
                    ?: return "software"

                val factory = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                val keyInfo = factory.getKeySpec(key, KeyInfo::class.java)

                // From API 31 the security level tells StrongBox apart from the TEE; an unknown
                // secure level counts as "tee", and anything else counts as "software".
                val inSecureHardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    when (keyInfo.securityLevel) {
                        KeyProperties.SECURITY_LEVEL_STRONGBOX -> return "strongbox"
                        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> true
                        KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> true

                        else -> return "software"
                    }
                } else {
                    // Before API 31 there is only a yes/no hardware flag, so a StrongBox key is
                    // reported as "tee" there.
                    @Suppress("DEPRECATION")
                    keyInfo.isInsideSecureHardware
                }

                return if (inSecureHardware) "tee" else "software"
            } catch (ignored: Exception) {
                // Any failure to read the key info gives "software" rather than an exception.
                return "software"
            }
        }

        /** The private key under the alias, or null. */
        fun getPrivateKey(alias: String): PrivateKey? {
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                // load(null) opens the Android keystore, which has no file or password.
                keyStore.load(null)
                val key = keyStore.getKey(alias, null)
                // An entry that holds something other than a private key also gives null.
                if (key is PrivateKey) {
                    return key
                }
            } catch (ignored: Exception) {}
            return null
        }

        /** The encoded public key of the certificate under the alias, or null. */
        fun getPublicKeyBytes(alias: String): ByteArray? {
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val certificate = keyStore.getCertificate(alias)
                if (certificate != null) {
                    val publicKey = certificate.publicKey
                    if (publicKey != null) {
                        // This is the X.509-encoded public key, the form that loadCredential
                        // compares and verifyKeyPair decodes.
                        return publicKey.encoded
                    }
                }
            } catch (ignored: Exception) {}
            return null
        }

        /**
         * Signs random bytes with the private key and checks the signature with the public key.
         */
        fun verifyKeyPair(alias: String) {
            // 32 random bytes, the size of a SHA-256 digest, which NONEwithECDSA signs as they
            // are.
            val message = ByteArray(32).also { SecureRandom().nextBytes(it) }

            val signature = Signature.getInstance("NONEwithECDSA").apply {
                // The !! calls throw if the entry is missing, and getOrCreateDeviceKey treats that
                // like a failed check.
                initSign(getPrivateKey(alias)!!)
                update(message)
            }.sign()

            // A software EC key factory rebuilds the public key, so the signature is checked
            // outside the keystore against the stored certificate's key.
            val publicKey = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(getPublicKeyBytes(alias)!!))

            val verifier = Signature.getInstance("NONEwithECDSA").apply {
                initVerify(publicKey)
                update(message)
            }

            // A false result throws IllegalStateException with this message.
            check(verifier.verify(signature)) {
                "the test signature does not verify"
            }
        }

        /**
         * Registers the server's push token and push keys with the relay, unless that is done
         * already. The token store is updated only if the relay setting did not change meanwhile.
         */
        @JvmStatic
        fun refreshRelayRegistration(context: Context, server: Server, address: String) {
            // Nothing is sent again once the server is marked as sent.
            if (server.pushSent) {
                return
            }
            val tokenStore = TokenStore(context, 1)

            // Without a stored token there is nothing to register.
            val token = tokenStore.getDecryptedValue(server.id)
                ?: return
            // The push public key and the auth secret are sent base64url-encoded.
            val pushKeys = tokenStore.getOrCreatePushKeys(server.id)
            // This is the relay setting as it stands before the call, or an empty string when none
            // is set.
            val relayUrl = tokenStore
                .prefs
                .getString("relay", "")
                ?: ""

            // A PairingException from the call leaves the token store unchanged and is not reported
            // to the caller.
            try {
                RelayManager.serverApi.registerPush(
                    address, server.base, server.pinStore, token,
                    RelayUtil.base64UrlEncode(pushKeys.publicKey),
                    RelayUtil.base64UrlEncode(pushKeys.authSecret),
                    relayUrl
                )
                // The setting is read again after the network call; if it changed meanwhile, this
                // registration went to an outdated relay and is not recorded.
                val relayNow = tokenStore.prefs.getString("relay", "") ?: ""
                if (relayNow == relayUrl) {
                    tokenStore.update(server.id, ConsumerHandler(5))
                }
            } catch (ignored: PairingException) {}
        }
    }
}
