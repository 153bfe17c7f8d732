/*
 * Looks up the trusted root that issued and signed a certificate by calling a reflected method on
 * an X509TrustManager and unwrapping the TrustAnchor it returns. Equality and hashing cover both
 * the trust manager and the method, so two indexes match only when both agree.
 */
package app.collections

import okhttp3.internal.tls.TrustRootIndex
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class CustomTrustRootIndex(
  private val trustManager: X509TrustManager,
  private val findByIssuerAndSignatureMethod: Method
) : TrustRootIndex {
  override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
    return try {
      val trustAnchor = findByIssuerAndSignatureMethod.invoke(trustManager, cert)
      (trustAnchor as TrustAnchor).trustedCert
    } catch (e: IllegalAccessException) {
      // An access failure on the reflected method surfaces as an AssertionError rather than being
      // read as a missing root.
      throw AssertionError("unable to get issues and signature", e)
    } catch (e: InvocationTargetException) {
      // An exception thrown inside the invoked method is treated as no matching root, so callers
      // get null instead of an error.
      null
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CustomTrustRootIndex) return false
    if (trustManager != other.trustManager) return false
    if (findByIssuerAndSignatureMethod != other.findByIssuerAndSignatureMethod) return false

    return true
  }

  override fun hashCode(): Int {
    var result = trustManager.hashCode()
    result = 31 * result + findByIssuerAndSignatureMethod.hashCode()
    return result
  }

  override fun toString(): String {
    return "CustomTrustRootIndex(trustManager=$trustManager, findByIssuerAndSignatureMethod=$findByIssuerAndSignatureMethod)"
  }
}
