package app.devicekey

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.async.StateTask
import app.async.UiActionHandler
import app.attempt.AttemptBatcher
import app.collections.AppSupport
import app.keys.KeyResult
import app.messaging.TokenStore
import app.race.CandidateRace
import app.relay.Address
import app.relay.ApiClient
import app.relay.ApiException
import app.relay.Candidate
import app.relay.DirectEndpoint
import app.relay.EndpointCandidate
import app.relay.ListAddr
import app.relay.PairError
import app.relay.PairingException
import app.relay.PhoneRelay
import app.relay.PortEndpoint
import app.relay.RelayState
import app.relay.RelayUtil
import app.relay.ServerApi
import app.relay.Session
import app.relay.SortComparator
import app.relay.SortOrder
import app.relay.TlsConnector
import app.util.extractOrigin
import com.telsavex.bucketcode.R
import okhttp3.OkHttpClient
import java.net.Proxy
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/** Keeps the per-server sessions, the relay cookie and the loopback relays used to reach
 *  paired servers. */
object RelayManager {

    // Per-device settings: acceptLanguage is set from the app's language; cookie carries the
    // random relay id and is only sent to loopback addresses.
    @JvmField
    val serverApi = ServerApi().apply {
        acceptLanguage = ""
        cookie = ""
    }

    // Random id shared by the relay cookie and every loopback relay.
    @JvmField
    val randomId: String

    /**
     * The same 16 random bytes back both the relay cookie and randomId, so every loopback relay
     * made here expects exactly the cookie that createApiClient sends to loopback addresses. A
     * new id is drawn once per process.
     */
    init {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        val id = RelayUtil.base64UrlEncode(bytes)
        serverApi.cookie = "bcrelay=$id"
        randomId = id
    }

    @JvmField
    val sessions = HashMap<String, PhoneSession>()

    /** Next host number handed out by nextLoopbackAddress(). */
    private var nextLoopbackHost = 2

    /** Servers for which a device key upload was already attempted. */
    private val trackedIds = HashSet<String>()

    /** The name the user gave the device, or manufacturer and model when there is none. */
    fun deviceName(context: Context): String {
        val name = Settings.Global.getString(context.contentResolver, "device_name")
        if (name != null && !name.isBlank()) return name
        return (Build.MANUFACTURER + " " + Build.MODEL).trim()
    }

    @JvmStatic
    fun setLanguage(context: ContextWrapper) {
        serverApi.acceptLanguage = context.getString(R.string.lang_code)
    }

    @JvmStatic
    fun isLoopbackAddress(address: String): Boolean = ServerApi.isLoopbackUrl(address)

    /** Tries the server's known addresses and returns the base URL that answered, or null when
     *  no token is stored or nothing answered. */
    fun discoverAddress(context: Context, server: Server): String? {
        val logAttempts = AttemptBatcher(3)
        val auth = context.applicationContext
            .getSharedPreferences("servers", Context.MODE_PRIVATE)
            .getString("t." + server.id, null)
            ?.let {
                // A token that fails to decrypt counts as missing, so the walk returns null
                // instead of throwing.
                try {
                    TokenStore.decrypt(it)
                } catch (_: Exception) {
                    null
                }
            }
            ?: return null

        // Below Android Q phoneKey is null, which leaves addressList null below. Then only direct URLs
        // are raced and no loopback relay is started.
        val phoneKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // Reuse the connector while certificate and pin are unchanged.
            server.verifiedAddressList()?.let tls@{ addressList ->
                val certBytes = RelayUtil.base64UrlDecode(server.cert) ?: return@tls null
                val session = getSession(server.id)
                synchronized(session) {
                    // The label pairs the certificate with its pin, so a change to either forces a
                    // new credential load and connector.
                    val paired = server.cert + "|" + addressList.pin
                    if (paired == session.label) session.connector?.let { return@tls it }

                    // Without a stored credential for this certificate there is no connector,
                    // and the walk continues with direct URLs only.
                    val key = DeviceKeys.loadCredential(server.id, certBytes) ?: return@tls null
                    val connector = TlsConnector(key, addressList.pin)
                    session.connector = connector
                    session.label = paired
                    return@tls connector
                }
            }
        else null

        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // With no connectivity service or no active network, the state is disconnected with no
        // transports, so cellularOnly is false and local addresses stay in the race.
        val relayState = if (connectivity == null) {
            RelayState(false, emptySet<String>())
        } else {
            val capabilities = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
            if (capabilities != null) {
                val transports = HashSet<String>()
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("wifi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("cellular")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("ethernet")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("vpn")
                // Marking unknown transports as other keeps the set non-empty. Any set besides
                // exactly cellular, such as cellular plus VPN, does not count as cellular only.
                if (transports.isEmpty()) transports.add("other")
                RelayState(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), transports)
            } else {
                RelayState(false, emptySet<String>())
            }
        }
        // On mobile data alone, local addresses are skipped.
        val cellularOnly = relayState.up && relayState.kinds == setOf("cellular")

        val addressList = if (phoneKey != null) server.verifiedAddressList() else null
        val urls = server.addresses.map { (it as Address).url }
        val preferred = server.lastGood
        val lastHost = server.lastHost
        val candidates = ArrayList<Pair<EndpointCandidate, SortOrder>>()
        // seen is shared by every addCandidate call below, so one set covers LAN, name, WAN and
        // last-host entries alike.
        val seen = HashSet<String>()
        if (addressList != null) {
            val entries = addressList.addrs.map { it as ListAddr }
            if (!cellularOnly) {
                entries.filter { it.kind == "lan" }
                    .forEach { RelayUtil.addCandidate(addressList, seen, candidates, it.host, SortOrder.LAN) }
                // Local hosts from the stored URLs join the LAN group. fe80: link-local addresses
                // are left out.
                urls.mapNotNull { RelayUtil.hostOf(it) }
                    .filter { RelayUtil.isPrivateHost(it) && !it.startsWith("fe80:") }
                    .forEach { RelayUtil.addCandidate(addressList, seen, candidates, it, SortOrder.LAN) }
            }
            entries.filter { it.kind == "name" }
                .forEach { RelayUtil.addCandidate(addressList, seen, candidates, it.host, SortOrder.NAME) }
            entries.filter { it.kind != "lan" && it.kind != "name" }
                .forEach { RelayUtil.addCandidate(addressList, seen, candidates, it.host, SortOrder.WAN) }
            // The last reached host is tried too, unless the certificate already lists it.
            if (lastHost != null && entries.none { it.host.equals(lastHost, ignoreCase = true) } &&
                (!cellularOnly || !RelayUtil.isPrivateHost(lastHost))
            ) {
                RelayUtil.addCandidate(addressList, seen, candidates, lastHost, SortOrder.LAST)
            }
        }

        // Direct URLs come after every certificate-based candidate, ordered by SortComparator with
        // the preferred URL. Hosts that hostOf can't parse or isRoutableHost rejects are dropped.
        urls.distinct()
            .sortedWith(SortComparator(0, preferred))
            .filter { url ->
                val host = RelayUtil.hostOf(url)
                (host?.let { RelayUtil.isRoutableHost(it) } ?: false) &&
                    !(cellularOnly && RelayUtil.hostOf(url)?.let { RelayUtil.isPrivateHost(it) } == true)
            }
            .forEach { candidates.add(Pair(DirectEndpoint(it), SortOrder.DIRECT)) }

        // Candidates are numbered from 1 in insertion order: LAN, name, WAN, last host, then
        // direct.
        val numbered = candidates.mapIndexed { index, (endpoint, order) -> Candidate(endpoint, order, index + 1) }

        val relay: PhoneRelay? = if (phoneKey != null) {
            val session = getSession(server.id)
            synchronized(session) {
                // An existing relay for this server is reused. A new one asks for the stored port
                // when it is positive, else for a random port from 20000 to 31999.
                session.relay ?: PhoneRelay(randomId, session::openSocket, SessionClearHandler(session, 1))
                    .also { relay ->
                        val wanted = server.relayPort.takeIf { it > 0 }
                            ?: (SecureRandom().nextInt(12000) + 20000)
                        // listen may return a port other than the one asked for. Only then is the
                        // new port written back, so the next walk asks for the same one.
                        val port = relay.listen(wanted, nextLoopbackAddress())
                        if (port != server.relayPort)
                            TokenStore(context, 1).update(server.id, RelayPortUpdate(port))
                        session.relay = relay
                    }
            }
        } else null

        val pins = server.pinStore
        val winner = CandidateRace(numbered, RemoteProbe(phoneKey, server, auth, pins))
            .pick(StateTask(5, logAttempts))

        return winner?.let { found ->
            val session = getSession(server.id)
            val tokenStore = TokenStore(context, 1)
            val reached = when (found) {
                // Reached through the loopback relay.
                is PortEndpoint -> {
                    // The endpoint reached through the relay is kept on the session. The URL
                    // handed back is the local relay's, with a trailing slash.
                    session.endpoint = found.endpoint
                    tokenStore.update(server.id, DeviceUpdate(found, 0))
                    relay!!.url + "/"
                }
                is DirectEndpoint -> {
                    tokenStore.update(server.id, DeviceUpdate(found, 1))
                    found.url
                }
                else -> throw NoWhenBranchMatchedException()
            }
            Log.i("PhoneApp", "walk: ${found.authority()} answered")
            // A new address invalidates the session and the HTTP client made for the old one. The
            // lock keeps them from being cached for one address while another is written.
            synchronized(session) {
                if (session.token != reached) {
                    session.session = null
                    session.lastConnection = null
                }
                session.token = reached
            }
            reached
        }
    }

    /** ApiClient for the paired server. The OkHttp client is reused while the reached address
     *  stays the same. */
    fun createApiClient(context: Context, serverId: String): ApiClient {
        val (server, baseUrl) = resolveServer(context, serverId)
        val session = getSession(serverId)
        val http = synchronized(session) {
            // The cached client is reused only when it was built for this exact baseUrl.
            val reusable = session.lastConnection?.takeIf { it.first == baseUrl }?.second as OkHttpClient?

            reusable ?: OkHttpClient.Builder().apply {
                proxy(Proxy.NO_PROXY)
                connectTimeout(10, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                followRedirects(false)
                followSslRedirects(false)

                // Loopback relay addresses keep OkHttp's default TLS setup. Only remote addresses
                // get the server's socket factory, trust manager and hostname check.
                if (!isLoopbackAddress(baseUrl)) {
                    val ssl = server.pinStore
                    val sslFactory: SSLSocketFactory = ssl.sslSocketFactory
                    val trustManager = ssl.trustManager as X509TrustManager
                    sslSocketFactory(sslFactory, trustManager)

                    val serverHostCheck = ssl.hostnameVerifier
                    hostnameVerifier(serverHostCheck)
                }
            }.build().also { session.lastConnection = Pair(baseUrl, it) }
        }

        // The relay cookie is passed only for loopback addresses. The base is the origin of
        // baseUrl, or baseUrl itself when no origin can be extracted.
        return ApiClient(
            extractOrigin(baseUrl) ?: baseUrl,
            if (isLoopbackAddress(baseUrl)) serverApi.cookie else null,
            http, KeyResult(13, context, serverId)
        ).also { it.acceptLanguage = serverApi.acceptLanguage }
    }

    /**
     * One PhoneSession per id, created under this object's lock, so callers can synchronize on the
     * same instance.
     */
    fun getSession(deviceId: String): PhoneSession = synchronized(this) {
        sessions.getOrPut(deviceId) { PhoneSession(deviceId) }
    }

    // Hands out 127.0.0.2 to 127.0.0.64 in turn, then always 127.0.0.1.
    @Synchronized
    fun nextLoopbackAddress(): String {
        if (nextLoopbackHost > 64) return "127.0.0.1"
        return "127.0.0.${nextLoopbackHost++}"
    }

    // ── Session lifecycle ──────────────────────────────────────────────────────

    /** Throws PairingException if the server isn't paired or can't be reached. */
    fun resolveServer(context: Context, serverId: String): Pair<Server, String> {
        val deviceJSON = context.applicationContext
            .getSharedPreferences("servers", Context.MODE_PRIVATE)
            .getString("s.$serverId", null)

        // A missing or unparsable record is reported as UNPAIRED.
        val server = deviceJSON?.let {
            try {
                AppSupport.parseServer(it)
            } catch (_: java.lang.Exception) {
                null
            }
        } ?: throw PairingException(PairError.UNPAIRED)

        // The address reached last time, or a new walk when there is none.
        val baseUrl = getSession(serverId).token ?: discoverAddress(context, server)
            ?: throw PairingException(PairError.UNREACHABLE, server.lastHost ?: (server.addresses.firstOrNull() as Address?)?.url ?: "")

        // Re-read the record: discoverAddress may have updated it.
        val fresh = (context.applicationContext
            .getSharedPreferences("servers", Context.MODE_PRIVATE)
            .getString("s.$serverId", null)
            ?.let {
                try {
                    AppSupport.parseServer(it)
                } catch (_: java.lang.Exception) {
                    null
                }
            } ?: server)

        // The re-read record is used when it parses. Otherwise the first one read is returned.
        return Pair(fresh, baseUrl)
    }

    fun fetchSession(context: Context, serverId: String, forceReconnect: Boolean): Pair<String, Session> {
        val session = getSession(serverId)
        // One handshake per server at a time; a waiting caller reuses the result.
        synchronized(session) {
            // resolveServer runs inside the lock, so a walk it starts also holds back other
            // callers for this server.
            val (server, baseUrl) = resolveServer(context, serverId)

            // forceReconnect skips the cached credentials and always makes a new session.
            if (!forceReconnect)
                session.session?.let { return Pair(baseUrl, it) }

            val auth = context.applicationContext
                .getSharedPreferences("servers", Context.MODE_PRIVATE)
                .getString("t." + serverId, null)?.let {
                    try {
                        TokenStore.decrypt(it)
                    } catch (_: java.lang.Exception) {
                        null
                    }
                } ?: throw PairingException(PairError.UNPAIRED)

            // On a PairingException the reached address is dropped when it was UNREACHABLE, then the
            // error is rethrown.
            val newSession = try {
                serverApi.createSession(baseUrl, server.base, server.pinStore, auth)
            } catch (e: PairingException) {
                handleFailure(serverId, e)
                throw e
            }

            // The new session is persisted before it is cached and before the device key upload is
            // tried.
            TokenStore(context, 1).update(serverId, UiActionHandler(3, newSession, baseUrl))

            session.session = newSession
            registerDeviceKey(context, serverId, baseUrl, newSession)
            return Pair(baseUrl, newSession)
        }
    }

    /** Uploads this device's key to the server unless a credential is already stored for it.
     *  Tried once per server; failures are only logged. */
    fun registerDeviceKey(context: Context, serverId: String, baseUrl: String, session: Session) {
        // Loopback base URLs get no upload.
        if (isLoopbackAddress(baseUrl)) return
        val remote = session.remote
        if (remote != null && DeviceKeys.loadCredential(serverId, remote.cert) != null) return // already stored
        // The server is marked before the attempt, so a missing record, token or credential, or a
        // failed call, is not retried for this server while the process runs.
        val added = synchronized(trackedIds) { trackedIds.add(serverId) }
        if (!added) return // already attempted for this server
        try {
            val appCtx = context.applicationContext
            val recordJSON = appCtx.getSharedPreferences("servers", Context.MODE_PRIVATE)
                .getString("s.$serverId", null)
            val record = recordJSON?.let {
                try {
                    AppSupport.parseServer(it)
                } catch (_: Exception) {
                    null
                }
            }
                ?: return
            val authToken = appCtx.getSharedPreferences("servers", Context.MODE_PRIVATE)
                .getString("t.$serverId", null)
                ?.let {
                    try {
                        TokenStore.decrypt(it)
                    } catch (_: Exception) {
                        null
                    }
                }
                ?: return
            val credential = DeviceKeys.defaultInstance.getOrCreateDeviceKey(context, serverId) ?: return
            val signedRemote = serverApi.registerKey(
                baseUrl,
                record.base,
                record.pinStore,
                authToken,
                credential.publicKey as ByteArray,
                credential.keyInfo as String,
            )

            if (signedRemote != null) {
                TokenStore(context, 1).update(serverId, StateTask(4, signedRemote))
            }
        } catch (e: Exception) {
            val kind = (e as? PairingException)?.kind ?: e.javaClass.simpleName
            Log.i("PhoneApp", "device key not taken: $kind")
        }
    }

    /** Forgets the reached address when the server couldn't be reached, so the next call walks again. */
    fun handleFailure(serverId: String, e: Throwable) {
        // An ApiException with code 0 is treated like UNREACHABLE. Other failures keep the reached
        // address.
        val needsNewSession = (e is PairingException && e.kind == PairError.UNREACHABLE) ||
                (e is ApiException && e.code == 0)
        if (needsNewSession) getSession(serverId).token = null
    }
}
