package app.async;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Mode 2 (TlsConnector, on its "phone-dns" thread): every address of the host; an
 *  UnknownHostException is passed on. */
public final class DnsLookupTask implements Callable<List<InetAddress>> {
    public final int mode;
    public final String host;

    public DnsLookupTask(int mode, String host) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final List<InetAddress> call() throws Exception {
        return Arrays.asList(InetAddress.getAllByName(this.host));
    }
}
