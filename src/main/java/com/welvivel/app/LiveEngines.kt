package com.welvivel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.net.URL

/**
 * De registry die de live-motoren kent.
 * We houden er precies één levend, en verplaatsen die bij netwerkwissels naar
 * het nieuwe netwerk.
 */
object LiveEngines {

    private var current: LiveEngine? = null
    private var counter = 0

    private var currentHttp: LiveHttpImpl? = null

    /**
     * Hoeveel de speler nu al heeft gebufferd (ms, -1 als onbekend).
     */
    @Volatile var playerBufferMs: Long = -1L

    /**
     * Het netwerk waar de motor op gekoppeld is (null = niet gekoppeld).
     */
    internal var bound: Network? = null

    /** Zoveel voorraad moet de speler hebben voordat we van een nog werkend netwerk
     *  overschakelen; na HANDOVER_MAX_HOLD_MS wachten schakelen we hoe dan ook over. */
    const val HANDOVER_BUFFER_MS = 68_000L
    const val HANDOVER_MAX_HOLD_MS = 240_000L
    private const val HOLD_CHECK_MS = 3_000L
    internal val main = Handler(Looper.getMainLooper())
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var boundWatch: ConnectivityManager.NetworkCallback? = null
    private var appContext: Context? = null

    const val SCHEME = "mptv"

    private const val MARKER = "/live/"

    fun applies(url: String): Boolean =
        url.contains(MARKER) && url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    @Synchronized
    fun acquire(context: Context, sourceUrl: String): LiveEngine {
        // The same URL on a running, non-fatal engine reuses that engine instead of starting
        // again.
        current?.let { existing ->
            if (existing.sourceUrl == sourceUrl && existing.isRunning && !existing.status().fatal) {
                return existing
            }
        }
        stopCurrent()

        val appCtx = context.applicationContext
        appContext = appCtx
        val id = ++counter
        val dir = File(appCtx.cacheDir, "livebuf")
        // Van een vorige run blijven bestanden hangen
        dir.listFiles()?.forEach { it.listFiles()?.forEach { f -> f.delete() }; it.delete() }

        val http = LiveHttpImpl { SystemClock.elapsedRealtime() }
        val engine = LiveEngine(
            id = id,
            sourceUrl = sourceUrl,
            dir = File(dir, id.toString()),
            http = http,
            clock = { SystemClock.elapsedRealtime() },
            log = { AppLog.i("Stream", AppLog.sanitizeUrl(it)) },
            warn = { AppLog.w("Stream", AppLog.sanitizeUrl(it)) },
        )
        currentHttp = http
        // Reset so a buffer value from the previous engine cannot trigger a handover.
        playerBufferMs = -1L
        // Start op het momenteel standaard-netwerk en koppel dat vooruit.
        val cm = appCtx.getSystemService(ConnectivityManager::class.java)
        // Comes after currentHttp is set and before start, so the engine's first requests already
        // use this network.
        bind(cm?.activeNetwork)
        engine.start()
        current = engine
        AppLog.i("Stream", "Motor #$id gestart voor ${AppLog.sanitizeUrl(sourceUrl)} " +
                "(${naam(cm, bound)})")

        watchNetwork(appCtx)
        return engine
    }

    @Synchronized
    fun get(id: Int): LiveEngine? = current?.takeIf { it.id == id }

    @Synchronized
    fun active(): LiveEngine? = current

    @Synchronized
    fun stopCurrent() {
        val engine = current ?: return
        // Cleared before stop(), so get and active no longer return an engine that is being
        // stopped.
        current = null
        currentHttp = null
        engine.stop()
        AppLog.i("Stream", "Motor #${engine.id} gestopt")
        // Stops any hold and unregisters callbacks while appContext is still available to reach
        // ConnectivityManager.
        endHold()
        unwatchNetwork()
        bound = null
    }

    fun playlistUri(engine: LiveEngine): String = "$SCHEME://live/${engine.id}/index.m3u8"

    /** Koppel de motor vooruit op dit netwerk (alle HTTP van de motor via het
     *  nieuwe netwerk). */
    private fun bind(net: Network?) {
        bound = net
        // When there is no network, a null opener is passed.
        currentHttp?.setOpener(net?.let { nw -> { url: URL -> nw.openConnection(url) } })
    }

    private fun naam(cm: ConnectivityManager?, net: Network?): String {
        val caps = net?.let { cm?.getNetworkCapabilities(it) } ?: return "geen netwerk"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobiel"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "ander netwerk"
        }
    }

    /** Is dit netwerk er nog en heeft het internet-capability? */
    private fun alive(cm: ConnectivityManager, net: Network?): Boolean {
        // Returns false when the network is null or has no capabilities anymore.
        val caps = net?.let { cm.getNetworkCapabilities(it) } ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Wissel de motor nu naar [net].
     */
    @Synchronized
    internal fun switchTo(cm: ConnectivityManager, net: Network?, reden: String) {
        val engine = current ?: return
        // Already bound to this network, so an ongoing hold is left alone.
        if (net == bound) return            // al daar — geen switch nodig
        endHold()                           // geen oud-houden meer
        bind(net)
        engine.onNetworkChanged("nu ${naam(cm, net)}; $reden")
    }

    /**
     * Het default-netwerk is gewisseld naar [newNet]. Is het oude netwerk weg, dan
     * schakelen we meteen over; leeft het nog, dan blijven we erop tot de speler
     * genoeg voorraad heeft (of tot we te lang gewacht hebben).
     */
    @Synchronized
    internal fun onDefaultChanged(cm: ConnectivityManager, newNet: Network?) {
        val oud = bound
        if (current == null || oud == newNet) return

        if (oud != null && alive(cm, oud)) {
            val buf = playerBufferMs
            if (buf >= HANDOVER_BUFFER_MS) {
                switchTo(cm, newNet, "voorraad ${buf / 1000} s is genoeg")
                return
            }
            // Only the first change starts a hold. Later changes during the hold return here and
            // leave the decision to holdCheck.
            if (holdSince == 0L) {
                // Oud leeft nog + nog weinig voorraad: blijf erop en houd het open.
                holdSince = SystemClock.elapsedRealtime()
                AppLog.i("Stream", "Motor: ${naam(cm, newNet)} beschikbaar; blijft nog op ${naam(cm, oud)} " +
                    "tot er genoeg beeld klaarstaat (nu ${buf.let { if (it >= 0) "${it / 1000} s" else "?" }}, nodig ${HANDOVER_BUFFER_MS / 1000} s)")
                // Requests the old network's transport so the system keeps it up. Anything other
                // than cellular or wifi gets no request.
                keepAlive(cm, oud)
                main.postDelayed(holdCheck, HOLD_CHECK_MS)
            }
            return
        }
        switchTo(cm, newNet, "oud netwerk weg")
    }

    // ── "blijf nog even op je oude netwerk" ──
    private var holdSince = 0L
    // Netwerkverzoek dat het oude netwerk openhoudt zolang we erop blijven.
    private var holdCallback: ConnectivityManager.NetworkCallback? = null

    private fun keepAlive(cm: ConnectivityManager, net: Network) {
        val transport = cm.getNetworkCapabilities(net)?.let {
            when {
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
                else -> return
            }
        } ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {}
        runCatching {
            cm.requestNetwork(
                NetworkRequest.Builder().addTransportType(transport)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
            // Stored only once the request succeeded, so endHold never unregisters a callback that
            // was never registered.
            holdCallback = cb
        }.onFailure { AppLog.w("Stream", "Motor: oud netwerk openhouden lukt niet (${it.javaClass.simpleName})") }
    }

    private fun endHold() {
        main.removeCallbacks(holdCheck)
        holdSince = 0L
        holdCallback?.let {
            holdCallback = null
            runCatching { appContext?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        }
    }

    // Controleert periodiek of we tijdens het vasthouden alsnog moeten overschakelen.
    private val holdCheck = object : Runnable {
        override fun run() {
            val ctx = appContext ?: return
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
            // Takes the same lock as the @Synchronized methods, so the hold cannot end or a switch
            // happen halfway through this check.
            synchronized(this@LiveEngines) {
                // The hold has already ended, so return without reposting; this is how the polling
                // loop stops.
                if (holdSince == 0L || current == null) return
                val engine = current ?: return
                val def = cm.activeNetwork
                // With no default network, or the default back on the bound one, there is nothing
                // to switch to, so the hold simply ends.
                if (def == null || def == bound) { endHold(); return }
                // Redenen om NU over te schakelen met wat je hebt:
                val buf = playerBufferMs
                val waited = SystemClock.elapsedRealtime() - holdSince
                // Three or more failures in a row with no failure code count as the old network
                // having stopped working.
                val streamStroef = engine.status().let { it.failStreak >= 3 && it.lastFailureCode == null }
                val oudGefaald = !alive(cm, bound)
                // Checked in order: a dead old network wins over a failing stream, enough buffer,
                // or a timeout. With the buffer unknown (-1) it never reaches 68 s, so only the
                // 240 s limit ends the hold, after about 80 checks.
                val reden = when {
                    oudGefaald -> "oud netwerk weg"
                    streamStroef -> "oud netwerk werkt niet meer"
                    buf >= HANDOVER_BUFFER_MS -> "voorraad ${buf / 1000} s is genoeg"
                    waited >= HANDOVER_MAX_HOLD_MS -> "na ${waited / 1000} s wachten (voorraad ${buf / 1000} s)"
                    else -> null
                }
                if (reden != null) { switchTo(cm, def, reden); return }
            }
            // Reposted outside the lock, and only while the hold is still undecided.
            main.postDelayed(this, HOLD_CHECK_MS)
        }
    }

    // Bewaakt wissels van het default-netwerk en het wegvallen van het gekoppelde netwerk.
    private fun watchNetwork(context: Context) {
        if (netCallback != null) return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        // Default-netwerk wisselt
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Posted to the main looper so network events run on the same thread as holdCheck.
            override fun onAvailable(net: Network) { main.post { onDefaultChanged(cm, net) } }
            override fun onLost(net: Network) { main.post {
                if (net == bound) {
                    val def = cm.activeNetwork
                    // Without another default network the binding stays; the engine is only told
                    // its network is gone.
                    if (def != null && def != net) switchTo(cm, def, "oud netwerk weg")
                    else current?.onNetworkChanged("netwerk weg")
                }
            } }
        }
        // netCallback is set only after registration succeeds, so a later acquire can try again.
        runCatching { cm.registerDefaultNetworkCallback(cb); netCallback = cb }
            .onFailure { AppLog.w("Stream", "Motor: netwerkbewaking niet gestart (${it.javaClass.simpleName})") }

        // Merkt ook het wegvallen van het gekoppelde netwerk als dat niet het default is.
        val lostCb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(net: Network) { main.post {
                if (net == bound) {
                    val def = cm.activeNetwork
                    if (def != null && def != net) switchTo(cm, def, "oud netwerk weg")
                }
            } }
        }
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), lostCb)
            boundWatch = lostCb
        }
    }

    private fun unwatchNetwork() {
        val cm = appContext?.getSystemService(ConnectivityManager::class.java)
        netCallback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        boundWatch?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        netCallback = null; boundWatch = null
    }
}
