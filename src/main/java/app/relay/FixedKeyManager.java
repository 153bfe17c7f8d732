/*
 * Offers one fixed alias, private key and certificate chain as client credentials for TLS and
 * never offers server credentials. Alias lookups succeed only for the exact stored alias, while
 * the choose methods return it whatever key types or issuers are asked for.
 */
package app.relay;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public final class FixedKeyManager extends X509ExtendedKeyManager {
    public final String alias;
    public final PrivateKey privateKey;
    public final X509Certificate[] chain;

    /**
     * Only alias is null-checked; privateKey and chain are stored as passed.
     */
    public FixedKeyManager(String alias, PrivateKey privateKey, X509Certificate[] chain) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(alias, "alias");
        this.alias = alias;
        this.privateKey = privateKey;
        this.chain = chain;
    }

    @Override
    public final X509Certificate[] getCertificateChain(String requested) {
        if (kotlin.jvm.internal.Intrinsics.areEqual(requested, this.alias)) {
            // A shallow copy of the array is returned, so a caller that reorders or overwrites
            // entries leaves the stored chain unchanged; any other alias gets null.
            return this.chain.clone();
        }
        return null;
    }

    @Override
    public final String[] getClientAliases(String keyType, Principal[] issuers) {
        // Key type and issuers are ignored; the single stored alias is always listed.
        return new String[]{this.alias};
    }

    @Override
    public final PrivateKey getPrivateKey(String requested) {
        // Exact alias match only; an unknown or null alias gets null.
        if (kotlin.jvm.internal.Intrinsics.areEqual(requested, this.alias)) {
            return this.privateKey;
        }
        return null;
    }

    @Override
    public final String[] getServerAliases(String keyType, Principal[] issuers) {
        // Null here means this manager has no server aliases, so it cannot supply credentials when
        // acting as a TLS server.
        return null;
    }

    @Override
    public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // The socket and requested key types are not consulted.
        return this.alias;
    }

    @Override
    public final String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        return this.alias;
    }

    @Override
    public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Matches getServerAliases: no server-side credential is ever chosen.
        return null;
    }
}
