package app.relay;

import app.actions.ConnectionCleanupTask;
import app.collections.HttpUtils;
import app.messaging.TaskRunnable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * The phone side of the relay: listens on a loopback port and, for each request that
 * carries the right bcrelay cookie, dials the NAS and splices the two streams.
 *
 * <p>The request head is forwarded verbatim, then the answer is copied back until
 * either side ends.
 */
public final class PhoneRelay implements AutoCloseable {

    /**
     * Compared with the bcrelay cookie value; while it is empty, no request is ever authorised.
     */
    public final String secret;
    public final Function0 dialer;
    public final Function1 reporter;
    public final ExecutorService executor;
    public final Semaphore slots;

    /**
     * Volatile so getUrl, which takes no lock, sees the host that listen last set.
     */
    public volatile String bindHost;
    /**
     * Written only under the instance lock, in listen and close; volatile so getUrl, which reads it
     * without the lock, sees the socket listen last bound.
     */
    public volatile ServerSocket listener;

    /**
     * @param secret   the value the bcrelay cookie must carry
     * @param dialer   opens the upstream connection for each forwarded request
     * @param reporter receives connection failures
     */
    public PhoneRelay(String secret, Function0 dialer, Function1 reporter) {
        this.secret = secret;
        this.dialer = dialer;
        this.reporter = reporter;
        // A cached pool adds a thread for each concurrent connection and reuses idle ones.
        this.executor = Executors.newCachedThreadPool(new PhoneThreadFactory(0));
        this.slots = new Semaphore(64);
        // Default host, so getUrl yields an origin before listen picks one.
        this.bindHost = "127.0.0.1";
    }

    /** Closes both sockets once, whichever side gets here first. */
    public static void closePair(AtomicBoolean closed, Socket client, Socket upstream) {
        // compareAndSet lets only the first caller close the pair; handle later reads the same
        // flag to learn whether the other side got here first.
        if (closed.compareAndSet(false, true)) {
            try {
                client.close();
            } catch (IOException closing) {
                // Ignored because the pair is being torn down either way.
            }
            try {
                upstream.close();
            } catch (IOException closing) {
                // Ignored because the pair is being torn down either way.
            }
        }
    }

    /** The origin the browser should open, as reachable from this device. */
    public String getUrl() {
        String host = bindHost;
        ServerSocket serverSocket = listener;
        // Before listen has bound, the port part is 0.
        return "http://" + host + ":" + (serverSocket != null ? serverSocket.getLocalPort() : 0);
    }

    public void handle(Socket client) {
        try {
            Function1 failure = reporter;
            Pair head = null;
            try {
                head = HttpUtils.readHeaders(client);
            } catch (IOException error) {
                // Ignored: a head that cannot be read is treated as not authorised,
                // and the connection is simply closed below.
            }
            boolean authorised = false;
            // A head that failed to read, or an empty secret, leaves authorised false.
            if (head != null && secret.length() != 0) {
                // Look for a bcrelay cookie whose value matches the secret, compared
                // in constant time.
                String headText = (String) head.getFirst();
                String expected = secret;
                for (String line : (List<String>) CollectionsKt.drop(StringsKt.split(headText, new String[]{"\r\n"}, false, 0), 1)) {
                    int colon = StringsKt.indexOf(line, ':', 0, false);
                    if (colon <= 0) {
                        continue;
                    }
                    String field = line.substring(0, colon);
                    if (!StringsKt.equals(StringsKt.trim((CharSequence) field).toString(), "cookie", true)) {
                        continue;
                    }
                    String cookies = line.substring(colon + 1);
                    // Every pair is checked even after a match, so one matching bcrelay cookie
                    // among several is enough.
                    for (String pair : (List<String>) StringsKt.split(cookies, new char[]{';'}, false, 0)) {
                        int equals = StringsKt.indexOf(pair, '=', 0, false);
                        if (equals <= 0) {
                            continue;
                        }
                        String name = pair.substring(0, equals);
                        if (!Intrinsics.areEqual(StringsKt.trim((CharSequence) name).toString(), "bcrelay")) {
                            continue;
                        }
                        String value = StringsKt.removeSurrounding(StringsKt.trim((CharSequence) pair.substring(equals + 1)).toString(), "\"");
                        Charset charset = Charsets.UTF_8;
                        if (MessageDigest.isEqual(value.getBytes(charset), expected.getBytes(charset))) {
                            authorised = true;
                        }
                    }
                }
            }
            if (!authorised) {
                try {
                    client.close();
                } catch (IOException discarding) {
                    // Ignored because there is no reply to send to a connection we
                    // are about to discard.
                }
                return;
            }

            Socket upstream;
            try {
                // Dialing happens only after authorisation, so a rejected request never opens an
                // upstream connection.
                upstream = (Socket) dialer.invoke();
            } catch (Exception error) {
                try {
                    client.close();
                } catch (IOException closing) {
                    // Ignored because the failure worth reporting is the dial, not
                    // the socket we were about to drop.
                }
                // The client is already closed, so a reporter that throws still leaves no client
                // socket open.
                failure.invoke(error);
                return;
            }

            try {
                // No read timeout on either side: the splice lives as long as the streams do.
                client.setSoTimeout(0);
                upstream.setSoTimeout(0);
                // Only the browser side disables Nagle, so each flushed chunk goes out at once.
                client.setTcpNoDelay(true);

                OutputStream toNas = upstream.getOutputStream();
                // head is non-null here because authorisation requires it; its bytes go upstream
                // exactly as read.
                byte[] headBytes = (byte[]) head.getSecond();
                toNas.write(headBytes);
                toNas.flush();
            } catch (IOException error) {
                try {
                    client.close();
                } catch (IOException closing) {
                    // Ignored because the request could not be sent at all; the
                    // client socket goes with it.
                }
                try {
                    upstream.close();
                } catch (IOException closing) {
                    // Ignored because the send has already failed and the upstream
                    // socket is only being released on the way out.
                }
                return;
            }

            AtomicBoolean closed = new AtomicBoolean(false);
            AtomicBoolean nasClosed = new AtomicBoolean(false);
            try {
                // After close has shut the pool down, execute throws and the pair is closed
                // without relaying anything.
                executor.execute(new ConnectionCleanupTask(this, client, upstream, closed, 1));
            } catch (Exception error) {
                closePair(closed, client, upstream);
                return;
            }
            // A long, so a stream longer than 2 GiB is still counted correctly.
            long copied = 0;
            InputStream nas = upstream.getInputStream();
            OutputStream browser = client.getOutputStream();
            // One 32 KiB buffer per connection, reused for every read.
            byte[] buffer = new byte[32768];
            while (true) {
                int read;
                try {
                    read = nas.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    browser.write(buffer, 0, read);
                    browser.flush();
                    copied += read;
                } catch (IOException error) {
                    // A read or write error ends the copy just as end of stream does.
                    break;
                }
            }
            if (!closed.get()) {
                // The read ended while the pair was still open: the NAS side ended first.
                nasClosed.set(true);
            }
            closePair(closed, client, upstream);
            if (copied == 0 && nasClosed.get()) {
                // The NAS took the request and hung up without sending anything back.
                failure.invoke(new EOFException("the NAS closed the connection without an answer"));
            }
        } catch (Throwable t) {
            // Rethrown unchecked, so handle needs no throws clause.
            throw rethrow(t);
        }
    }

    /** Binds loopback, then returns the port actually bound. */
    public synchronized int listen(int port, String host) {
        try {
            // A relay binds once: later calls return the existing port and ignore the new port and
            // host.
            ServerSocket current = listener;
            if (current != null) {
                return current.getLocalPort();
            }
            int[] octets = RelayUtil.parseIpAddress(host);
            if (octets == null || octets.length != 4 || octets[0] != 127) {
                throw new IllegalArgumentException("a relay listens on the loopback only");
            }
            this.bindHost = host;
            InetAddress address = InetAddress.getByName(host);
            ServerSocket serverSocket = null;
            // Ports below 1024 or above 65535 skip the requested bind and go straight to an
            // ephemeral port; 64 is the accept backlog.
            if (port >= 1024 && port < 65536) {
                try {
                    serverSocket = new ServerSocket();
                    serverSocket.bind(new InetSocketAddress(address, port), 64);
                } catch (IOException ignored) {
                    // Ignored deliberately: a port that is already taken must not stop
                    // the relay from coming up, so an ephemeral port is chosen below.
                    serverSocket = null;
                }
            }
            if (serverSocket == null) {
                serverSocket = new ServerSocket();
                serverSocket.bind(new InetSocketAddress(address, 0), 64);
            }
            listener = serverSocket;
            Thread thread = new Thread(new TaskRunnable(9, this, serverSocket), "phone-relay-accept");
            // Daemon, so the accept thread never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
            return serverSocket.getLocalPort();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws t unchanged; the unchecked cast to the erased T lets checked exceptions escape
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void close() {
        try {
            synchronized (this) {
                ServerSocket serverSocket = listener;
                if (serverSocket != null) {
                    serverSocket.close();
                }
                // Cleared so that a later listen binds a fresh socket instead of returning the
                // closed port.
                listener = null;
            }
            // Interrupts running tasks; any later execute call throws, and handle turns that into
            // closing the pair.
            executor.shutdownNow();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
