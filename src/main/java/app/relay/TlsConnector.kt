/*
 * Opens a TLS connection with a client key to an endpoint under one overall deadline. connect runs
 * the lookup on a separate daemon thread, then tries each address with a direct socket. For each
 * socket, a SocketCloseTask is scheduled on the shared timeoutScheduler at the deadline.
 * connectSSL wraps the connected socket, sets SNI, protocols and ALPN, and publishes an
 * ExtendDeadlineTask in handshakeContext while the handshake runs. The IdleSocketWatchdog returned
 * with the socket carries the deadline and the closed and cancelled flags, and connect reads them
 * to choose between a timeout and the last connect error.
 */
package app.relay

import app.async.DnsLookupTask
import app.net.CancelAction
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.KeyManager
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlin.time.Duration.Companion.milliseconds

/**
 * TLS connections over direct sockets, with one deadline for the lookup, the connect and
 * the handshake together.
 */
class TlsConnector(keyManager: FixedKeyManager, fingerprintPin: String) {
    /**
     * These are shared by every connector: one ThreadLocal, and one scheduler thread that runs all
     * deadline tasks one after another.
     */
    companion object {
        /** Set on the connecting thread while its TLS handshake runs. */
        @JvmField
        val handshakeContext: ThreadLocal<ExtendDeadlineTask?> = ThreadLocal()

        /** Runs the deadline tasks of the sockets. */
        @JvmField
        val timeoutScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(PhoneThreadFactory(1))
    }

    /**
     * The PinningTrustManager built from the pin is the only trust manager, so it alone judges the
     * server's certificate, while the key manager supplies the client side; the null lets the
     * platform choose the random source.
     */
    private val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(PinningTrustManager(fingerprintPin)), null)
    }

    /**
     * Resolves the host, then tries its addresses in turn until one connects and finishes the
     * TLS handshake before the deadline.
     *
     * @param connectTimeout the time for all of it, in milliseconds
     * @param sslReadTimeout the read timeout of the socket
     */
    fun connect(
        endpoint: Endpoint,
        connectTimeout: Int,
        sslReadTimeout: Int,
        listenerRegistry: ListenerRegistry?,
    ): Pair<SSLSocket, IdleSocketWatchdog> {
        val startTime = System.currentTimeMillis()
        val closeDuration = connectTimeout.toLong().milliseconds
        val watchdog = IdleSocketWatchdog()
        // Example: connectTimeout 5000 at start 1000 gives deadline 6000; if the first address
        // fails at 3500, the next address gets 2500 ms.
        watchdog.deadline = startTime + closeDuration.inWholeMilliseconds

        var lastError: IOException? = null

        // the lookup runs on its own thread, so that it can be given up at the deadline
        val dnsTask = FutureTask(DnsLookupTask(2, endpoint.host)).apply {
            val dnsThread = Thread(this, "phone-dns")
            // The thread is a daemon, so a lookup that still hangs after cancel does not keep the
            // process alive.
            dnsThread.isDaemon = true
            dnsThread.start()
        }
        // The lookup may use the whole budget, and the address loop gets only what is left.
        val addresses: List<InetAddress> = try {
            @Suppress("UNCHECKED_CAST")
            dnsTask.get(closeDuration.inWholeMilliseconds, TimeUnit.MILLISECONDS)!!
                    as List<InetAddress>
        } catch (e: ExecutionException) {
            // The lookup's own UnknownHostException is passed on; any other failure is turned into
            // one for the host.
            throw e.cause as? UnknownHostException ?: UnknownHostException(endpoint.host)
        } catch (e: TimeoutException) {
            // cancel(true) interrupts the lookup thread, and the caller sees an unknown host, not
            // a timeout.
            dnsTask.cancel(true)
            throw UnknownHostException(endpoint.host)
        }

        for (inetAddress in addresses) {
            val remainingTime = watchdog.deadline - System.currentTimeMillis()
            // Once the deadline has passed, no further address is tried.
            if (remainingTime <= 0) {
                break
            }

            // Proxy.NO_PROXY keeps any system proxy out of the connection; the close task gets a
            // delay of at least 1 ms, so it is still scheduled when the deadline is already due.
            val socket = Socket(Proxy.NO_PROXY).apply sock@{
                listenerRegistry?.apply {
                    // let the registry act on this socket too, at once if it is active already
                    val action = CancelAction(5, this@sock)
                    listeners.add(action)
                    // An inactive registry only keeps the action, and failures of an immediate run
                    // are ignored so they do not stop the connect.
                    if (!active) {
                        return@apply
                    }
                    try {
                        action.execute()
                    } catch (ignored: Exception) {}
                }

                // one deadline for connect and handshake together
                timeoutScheduler.schedule(
                    SocketCloseTask(watchdog, this@sock, 0),
                    (watchdog.deadline - System.currentTimeMillis()).coerceAtLeast(1),
                    TimeUnit.MILLISECONDS
                )
            }
            try {
                // remainingTime is at least 1 here, so the connect never gets 0, which would mean
                // waiting without limit.
                socket.connect(InetSocketAddress(inetAddress, endpoint.port), remainingTime.toInt())
            } catch (ex: IOException) {
                try {
                    socket.close()
                } catch (ignored: IOException) {}

                // A closed watchdog ends the loop, and a timeout is reported below instead of the
                // connect error.
                if (watchdog.closed) {
                    break
                }
                // Only the latest connect error is kept, and it is reported if no address works.
                lastError = ex
                continue
            }
            val sslSocket = connectSSL(
                endpoint,
                startTime,
                socket,
                sslReadTimeout,
                watchdog,
            )
            // The first address that connects is used; a handshake failure there is thrown out of
            // connectSSL, and no other address is tried.
            return Pair(sslSocket, watchdog)
        }

        // The watchdog is marked cancelled before failing, whether the loop ended by timeout, by
        // errors or with no addresses.
        watchdog.cancelled = true
        if (watchdog.closed) {
            throw SocketTimeoutException("no answer in $connectTimeout ms")
        } else {
            // An empty address list, or a deadline passed before any try, leaves lastError null,
            // so the host is reported unknown.
            throw lastError ?: UnknownHostException(endpoint.host)
        }
    }

    private fun connectSSL (
        endpoint: Endpoint,
        startTime: Long,
        socket: Socket,

        readTimeout: Int,
        watchdog: IdleSocketWatchdog,
    ): SSLSocket {
        // deadlineSlot is the ThreadLocal itself, and what it holds is visible only on this thread.
        val deadlineSlot = handshakeContext
        try {
            socket.tcpNoDelay = true
            // The read timeout applies during the handshake as well as the overall deadline.
            socket.soTimeout = readTimeout
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // beneath it.
            return (sslContext.socketFactory.createSocket(
                socket,
                endpoint.serverName,
                endpoint.port,
                true
            ) as SSLSocket).apply {
                // SNI, so that the server can choose its certificate
                val parameters = sslParameters
                parameters.serverNames = listOf(SNIHostName(endpoint.serverName))

                // only those of the wanted protocols that the socket supports
                val wantedTlsProtocols = arrayOf("TLSv1.3", "TLSv1.2")
                    // Example: a socket that supports only TLSv1.2 and TLSv1.1 gets [TLSv1.2], and
                    // TLSv1.3 stays first where it is available.
                    parameters.protocols = wantedTlsProtocols.filterTo(ArrayList()) {
                        it in supportedProtocols
                    }.toTypedArray()

                // ALPN may be missing on older platforms
                runCatching { parameters.applicationProtocols = arrayOf("http/1.1") }

                // sslParameters hands out a copy, so the changes take effect only when the copy is
                // set back here, before the handshake.
                sslParameters = parameters
                // It is set right before the handshake and removed in finally, so it never
                // outlives this call on the thread.
                deadlineSlot.set(ExtendDeadlineTask(watchdog, startTime, readTimeout))

                startHandshake()
            }
        } catch (ex: Exception) {
            // The plain socket is closed on every failure, so no half-open connection is left
            // behind.
            try { socket.close() } catch (ignored: IOException) {}
            if (watchdog.closed) {
                // the deadline passed during connect and handshake
                throw SocketTimeoutException(
                    "no answer in ${watchdog.deadline - startTime} ms"
                ).apply { initCause(ex) }
            }
            // Other failures, such as a rejected certificate, propagate unchanged.
            throw ex
        } finally {
            deadlineSlot.remove()
        }
    }
}
