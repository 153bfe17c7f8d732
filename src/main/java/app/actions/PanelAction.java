package app.actions;

import android.content.Intent;

import com.telsavex.bucketcode.NewSessionActivity;

import java.io.IOException;
import java.net.Proxy;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import app.relay.PairError;
import app.relay.PairingException;
import app.relay.PinnedCertStore;
import app.relay.RelayUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Kind 1 opens the new-terminal screen for the Terminals tab's server, kind 2 fetches the pin of
 * the certificate a typed address presents, and kind 4 builds the client that records it.
 */
public final class PanelAction implements Function0 {
    public final int kind;
    public final Object target;

    public PanelAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 1: {
                    BucketScreen screen = (BucketScreen) this.target;
                    screen.activity.startActivity(new Intent(screen.activity, NewSessionActivity.class).putExtra("server", screen.serverId));
                    return Unit.INSTANCE;
                }
                case 2: {
                    // Any answer will do: the certificate is recorded during the handshake, before
                    // the address is trusted, and its SHA-256 becomes the pin (43 chars base64url).
                    PinnedCertStore store = new PinnedCertStore();
                    OkHttpClient client = (OkHttpClient) store.client.getValue();
                    try {
                        client.newCall(new Request.Builder().url((String) this.target).build()).execute().close();
                    } catch (IOException e) {
                        throw new PairingException(PairError.UNREACHABLE, e.getMessage() != null ? e.getMessage() : "", 0);
                    }
                    X509Certificate certificate = store.certificate;
                    if (certificate == null) {
                        throw new PairingException(PairError.UNREACHABLE, "no certificate", 0);
                    }
                    return RelayUtil.base64UrlEncode(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
                }
                default: {
                    PinnedCertStore store = (PinnedCertStore) this.target;
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[]{store.trustManager}, null);
                    // Redirects are not followed, so the recorded certificate is the address's own.
                    return new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).followRedirects(false)
                            .sslSocketFactory(context.getSocketFactory(), store.trustManager)
                            .hostnameVerifier(store.hostnameVerifier).build();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
