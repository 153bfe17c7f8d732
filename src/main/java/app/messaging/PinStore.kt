package app.messaging

import app.relay.CertTrustManager
import app.relay.PinnedCertVerifier
import app.relay.RelayUtil
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The pins a server's certificate may match, each the base64url SHA-256 of a leaf's DER encoding.
 * A pinned leaf is trusted as it is; any other leaf must pass the platform's trust and hostname
 * checks.
 */
class PinStore(private val pins: List<String>) {

    /** The platform's trust manager, which CertTrustManager mode 1 asks about unpinned leaves. */
    @JvmField
    val trustManager: X509TrustManager? = platformTrust

    /** Sockets whose server certificate CertTrustManager mode 1 checks against these pins. */
    val sslSocketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(CertTrustManager(1, this@PinStore)), null)
        }.socketFactory
    }

    /** A pinned leaf skips the hostname check; any other gets the platform's. */
    val hostnameVerifier: HostnameVerifier = PinnedCertVerifier(this)

    fun isPinned(certificate: X509Certificate): Boolean =
        RelayUtil.base64UrlEncode(MessageDigest.getInstance("SHA-256").digest(certificate.encoded)) in pins

    companion object {
        /** Loaded once: the platform's CA store is the same for every server. */
        private val platformTrust: X509TrustManager? by lazy {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        }
    }
}
