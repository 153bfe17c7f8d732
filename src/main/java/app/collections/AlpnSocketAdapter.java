/*
 * Configures and reads TLS application-protocol negotiation (ALPN) on SSLSocket through the
 * standard SSLParameters API. A static check, run once when the class loads, sets alpnSupported
 * from the Java specification version or, failing that, from whether
 * SSLSocket.getApplicationProtocol exists. configureTlsExtensions advertises protocols before the
 * handshake, and getSelectedProtocol reads the negotiated one afterwards.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

public final class AlpnSocketAdapter extends Platform {
    public static final boolean alpnSupported;

    static {
        String property = System.getProperty("java.specification.version");
        // toIntOrNull gives null for a value such as "1.8", so that version string takes the
        // reflective probe below rather than counting as lower than 9.
        Integer version = property != null ? StringsKt.toIntOrNull(property) : null;
        boolean supported = false;
        if (version != null) {
            supported = version.intValue() >= 9;
        } else {
            // No parsable version: probe for the ALPN accessor instead.
            try {
                SSLSocket.class.getMethod("getApplicationProtocol", new Class[0]);
                supported = true;
            } catch (NoSuchMethodException ignored) {
            }
        }
        alpnSupported = supported;
    }

    @Override
    public final void configureTlsExtensions(SSLSocket socket, String hostname, List<Protocol> protocols) {
        Intrinsics.checkNotNullParameter(protocols, "protocols");
        SSLParameters sslParameters = socket.getSSLParameters();
        // HTTP_1_0 is dropped and the rest keep their order, e.g. [HTTP_1_0, HTTP_2, HTTP_1_1]
        // becomes ["h2", "http/1.1"].
        ArrayList filtered = new ArrayList();
        for (Protocol protocol : protocols) {
            if (protocol != Protocol.HTTP_1_0) {
                filtered.add(protocol);
            }
        }
        ArrayList protocolNames = new ArrayList(filtered.size());
        Iterator iterator = filtered.iterator();
        while (iterator.hasNext()) {
            protocolNames.add(((Protocol) iterator.next()).toString());
        }
        sslParameters.setApplicationProtocols((String[]) protocolNames.toArray(new String[0]));
        // getSSLParameters returns parameters that only take effect once they are written back to
        // the socket.
        socket.setSSLParameters(sslParameters);
    }

    @Override
    public final String getSelectedProtocol(SSLSocket socket) {
        try {
            String applicationProtocol = socket.getApplicationProtocol();
            // A null or empty selection means nothing was negotiated and is reported as null, as
            // is a socket that throws UnsupportedOperationException.
            if (!(applicationProtocol == null || applicationProtocol.equals(""))) {
                return applicationProtocol;
            }
            return null;
        } catch (UnsupportedOperationException ignored) {
            return null;
        }
    }
}
