/*
 * Runs as a foreground service while a cast plays and re-evaluates the cast on every tick on the
 * main thread. The companion holds the state shared with callers: start records source and item
 * and starts the service, stop and the sleep timer set userStopAt so that a session end counts as
 * the user's, and onDestroy clears everything. Each tick reads the session and media status and
 * tracks since when the tv has been lost, paused, idle or playing something else. It lets
 * CastPolicy choose the lock action, tries at most one recovery reload and updates the
 * notification only when health changes.
 */
package com.welvivel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Houdt een lopende cast in leven: voorgrondmelding, relais-lock (wifi + cpu), herladen na
 * een onverwachte IDLE of een bevroren relais-stream, relais-URL herstellen, opgeven als de tv
 * te lang weg is, en de slaaptimer van de tv. De beslissingen zelf staan in [CastPolicy],
 * [CastRecovery] en [CastWatchdog].
 */
class CastKeepAliveService : Service() {

    companion object {
        /** Oorspronkelijke bron-URL van wat naar de tv gaat (niet de relay-URL). */
        @Volatile var currentSource: String? = null

        /** Einde van de tv-slaaptimer (epoch ms); 0 = geen timer. */
        @Volatile var sleepEndsAt: Long = 0L

        /** Wat de tv afspeelt: het item met de relay- of directe URL. */
        @Volatile private var item: MediaItem? = null
        /**
         * elapsedRealtime of the last load, by start or reload; tick passes now - loadedAt to
         * looksFrozen.
         */
        @Volatile private var loadedAt = 0L
        /**
         * elapsedRealtime of the last user or sleep-timer stop; onSessionEnded hands it to
         * CastPolicy.endedByUser.
         */
        @Volatile private var userStopAt = 0L

        /**
         * Normal tick interval; sleepDelayBeforeNextTick can shorten the next delay.
         */
        private const val TICK_MS = 5_000L
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL = "cast"

        /** Tv-slaaptimer over [minutes] minuten; 0 of minder zet hem uit. */
        fun setSleepTimer(context: Context, minutes: Int) {
            // sleepEndsAt is compared with System.currentTimeMillis in tick, while the other times
            // in this class use elapsedRealtime.
            sleepEndsAt = if (minutes > 0) SleepTimerLogic.endsAt(System.currentTimeMillis(), minutes) else 0L
            AppLog.i("Cast", if (minutes > 0) "Tv-slaaptimer: $minutes min" else "Tv-slaaptimer uit")
            // Een lopende dienst rekent meteen met de nieuwe eindtijd.
            if (item != null) runCatching { ContextCompat.startForegroundService(context, Intent(context, CastKeepAliveService::class.java)) }
        }

        /** [castItem] (uit [Cast.mediaItem]) speelt nu voor [source] op de tv: bewaken. */
        fun start(context: Context, source: String, castItem: MediaItem) {
            // Both are set before the service starts, because onStartCommand stops at once when
            // item is null.
            currentSource = source
            item = castItem
            // Resets the age that tick passes to the freeze check.
            loadedAt = SystemClock.elapsedRealtime()
            runCatching { ContextCompat.startForegroundService(context, Intent(context, CastKeepAliveService::class.java)) }
                .onFailure { AppLog.w("Cast", "Bewaking starten mislukt: ${it.javaClass.simpleName}") }
        }

        /** De gebruiker stopt het casten: bewaking en relais stoppen. */
        fun stop(context: Context) {
            // Set before stopService, so a session end shortly afterwards is classed by
            // CastPolicy.endedByUser with this time.
            userStopAt = SystemClock.elapsedRealtime()
            context.stopService(Intent(context, CastKeepAliveService::class.java))
        }
    }

    /**
     * Ticks are posted to the main looper, the thread on which Cast session callbacks also arrive.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable { tick() }
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var castContext: CastContext? = null

    /**
     * Each …Since field holds the elapsedRealtime at which its condition was first seen, or 0
     * while the condition does not hold.
     */
    private var lostSince = 0L
    private var pausedSince = 0L
    private var foreignSince = 0L
    private var idleSince = 0L
    /**
     * Reloads since the tv last reported PLAYING; passed to shouldReload and to health.
     */
    private var attempts = 0
    private var lastAttemptAt = 0L
    /**
     * Time of the last freeze reload, used to space such reloads by FREEZE_MIN_INTERVAL_MS.
     */
    private var lastFreezeAt = 0L
    /**
     * Kind of the last reload, passed to health as recoveryKind.
     */
    private var recoveryKind = CastPolicy.Detail.RECOVERING
    /**
     * Set by showNotification; tick compares against it to skip unchanged updates.
     */
    private var shownState: CastHealth.State? = null

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionEnded(session: CastSession, error: Int) {
            // A session the user ended stops the watch. Otherwise the service keeps ticking, and
            // the lost-tv timer decides when to give up.
            if (CastPolicy.endedByUser(error, userStopAt, SystemClock.elapsedRealtime())) {
                AppLog.i("Cast", "Cast-sessie beëindigd; bewaking stopt")
                stopSelf()
            } else AppLog.w("Cast", "Cast-sessie onverwacht weg (foutcode $error)")
        }
        // A resumed session clears the lost timer at once instead of on the next tick.
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) { lostSince = 0 }
        override fun onSessionStarted(session: CastSession, sessionId: String) = Unit
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // getSharedInstance can throw. castContext then stays null, every session read in tick
        // yields null, and the lost timer runs.
        castContext = runCatching { CastContext.getSharedInstance(this) }.getOrNull()
        runCatching { castContext?.sessionManager?.addSessionManagerListener(sessionListener, CastSession::class.java) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground has to follow startForegroundService; if it fails, or nothing is being
        // cast, the service stops rather than running unwatched.
        if (!showNotification(CastHealth.State.CONNECTING) || item == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Clearing before posting keeps repeated start commands, such as those from setSleepTimer,
        // from running two tick loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        runCatching { castContext?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java) }
        releaseLock()
        // Stopping and clearing the relay here ties its lifetime to the service.
        CastRelays.instance.stop()
        CastRelays.instance.clear()
        currentSource = null
        // With item cleared, setSleepTimer no longer restarts the service.
        item = null
        sleepEndsAt = 0L
        AppLog.i("Cast", "Cast-bewaking gestopt")
        super.onDestroy()
    }

    private fun tick() {
        val cast = item ?: return stopSelf()
        val now = SystemClock.elapsedRealtime()
        val relay = CastRelays.instance
        // url is what the tv was given, relay or direct; source falls back to it when
        // currentSource is unset.
        val url = cast.localConfiguration?.uri?.toString().orEmpty()
        val source = currentSource ?: url
        val live = CastWatchdog.isLiveUrl(url)

        // The sleep timer is checked first, so it ends the cast even when the tv cannot be
        // reached.
        if (CastPolicy.sleepDue(sleepEndsAt, System.currentTimeMillis())) {
            AppLog.i("Cast", "Tv-slaaptimer afgelopen: casten stopt")
            // Marked as a user stop, so the coming onSessionEnded stops quietly instead of logging
            // an unexpected end.
            userStopAt = now
            runCatching { castContext?.sessionManager?.endCurrentSession(true) }
            stopSelf()
            return
        }

        // raw also covers sessions that are resuming or connecting, for the health input; session
        // is set only when connected.
        val raw = runCatching { castContext?.sessionManager?.currentCastSession }.getOrNull()
        val session = raw?.takeIf { it.isConnected }
        val client: RemoteMediaClient? = session?.remoteMediaClient
        val status = client?.mediaStatus
        // Without media status, state and idleReason are 0.
        val state = status?.playerState ?: 0
        val idleReason = status?.idleReason ?: 0
        val contentId = client?.mediaInfo?.contentId
        // ours tells, from contentId and url, whether the tv is playing this service's stream.
        val ours = CastWatchdog.isOurStream(contentId, url)
        val relayUsed = CastRelays.isRelayUrl(url)
        val relayActive = relayUsed && relay.isRunning
        // relay.laatsteSegmentAgoMs() feeds the give-up, lock and freeze decisions.
        val silent = relay.laatsteSegmentAgoMs()
        val ownDirect = CastPolicy.ownDirect(CastReceiverChoice.isOwn(this), relayUsed)

        // Session missing at 10 000 ms sets lostSince to 10 000. Still missing at 15 000, it stays
        // 10 000, so 5 000 ms count as lost. Any session sets it back to 0.
        lostSince = if (session == null) lostSince.takeIf { it > 0 } ?: now else 0L
        if (CastPolicy.shouldGiveUp(lostSince, now, relayActive, silent)) {
            AppLog.w("Cast", "Tv al ${CastPolicy.lostForMs(lostSince, now) / 60_000} min onbereikbaar: bewaking geeft op")
            stopSelf()
            return
        }
        // Foreign means a connected session playing non-empty content that is not ours.
        foreignSince = if (session != null && !contentId.isNullOrEmpty() && !ours) foreignSince.takeIf { it > 0 } ?: now else 0L
        pausedSince = if (state == CastWatchdog.STATE_PAUSED) pausedSince.takeIf { it > 0 } ?: now else 0L
        idleSince = if (state == CastWatchdog.STATE_IDLE) idleSince.takeIf { it > 0 } ?: now else 0L
        // The paused and foreign durations are passed as 0 while their condition does not hold.
        when (CastPolicy.lockAction(relayActive, session != null, state, idleReason,
            if (pausedSince > 0) now - pausedSince else 0L, if (foreignSince > 0) now - foreignSince else 0L, silent)) {
            CastPolicy.LockAction.HOLD -> holdLock()
            CastPolicy.LockAction.RELEASE -> releaseLock()
            CastPolicy.LockAction.RELEASE_AND_STOP -> {
                AppLog.i("Cast", "Tv speelt iets anders: bewaking stopt")
                stopSelf()
                return
            }
        }

        // A PLAYING report resets the count, so shouldReload starts fresh after a success.
        if (state == CastWatchdog.STATE_PLAYING) attempts = 0
        // Recovery only touches the tv while it plays our stream; another app's content is left
        // alone.
        if (client != null && ours) {
            // Relais-URL herstellen: nieuw LAN-adres of poort, of vergeten registraties.
            CastPolicy.vodIdOf(url)?.let { relay.restoreVod(it, source) }
            // Healing needs the relay running and a LAN address. It yields a URL only when the
            // expected relay URL differs from the current one by sameTarget, for example after a
            // new IP or port.
            val healed = if (CastPolicy.relayHealAllowed(live, relayUsed, ownDirect, url) && relay.start()) {
                localIpv4(this)?.let { ip ->
                    CastPolicy.expectedRelayUrl("http://$ip:${relay.port}", true, source, relay::register, relay::registerVod)
                }?.takeIf { !CastPolicy.sameTarget(it, url) }
            } else null
            // At most one reload per tick, in this order: healed relay URL, idle recovery, freeze
            // reload.
            when {
                // buildUpon keeps title and extras and swaps only the URI.
                healed != null -> reload(client, cast.buildUpon().setUri(healed).build(), live, CastPolicy.Detail.RECOVERING_RELAY)
                CastRecovery.shouldReload(state, idleReason, now - lastAttemptAt, attempts) &&
                    CastPolicy.idleRecoveryAllowed(ownDirect, now - idleSince) ->
                    reload(client, cast, live, CastPolicy.Detail.RECOVERING)
                CastWatchdog.looksFrozen(state, relayActive, silent, now - loadedAt) &&
                    now - lastFreezeAt >= CastWatchdog.FREEZE_MIN_INTERVAL_MS -> {
                    lastFreezeAt = now
                    reload(client, cast, live, CastPolicy.Detail.RECOVERING_FREEZE)
                }
            }
        }

        // The phone's LAN address and prefix length, together with the tv's IP, feed phoneReach.
        val own = lanAddress(this)
        val reach = CastPolicy.phoneReach(own?.takeIf { it.lan }?.ip, own?.prefixLength ?: 0,
            session?.castDevice?.ipAddress?.hostAddress)
        // recentReload stays true for RECOVERING_GRACE_MS after each reload.
        val health = CastPolicy.health(CastPolicy.HealthInput(
            hasSession = session != null, resuming = raw?.isResuming == true || raw?.isConnecting == true,
            relayActive = relayActive, reach = reach, relayBroken = relayUsed && !relay.isRunning,
            hasWatch = contentId != null, playerState = state, idleReason = idleReason, ours = ours,
            recoveryAttempt = attempts, recentReload = now - lastAttemptAt < CastPolicy.RECOVERING_GRACE_MS,
            recoveryKind = recoveryKind))
        if (health.state != shownState) showNotification(health.state)

        // The next tick follows after TICK_MS, or after the delay sleepDelayBeforeNextTick returns
        // when that is not null.
        handler.postDelayed(tick, CastPolicy.sleepDelayBeforeNextTick(sleepEndsAt, System.currentTimeMillis(), TICK_MS) ?: TICK_MS)
    }

    /** Laadt [cast] opnieuw op de tv (film: vanaf de huidige positie). */
    private fun reload(client: RemoteMediaClient, cast: MediaItem, live: Boolean, kind: CastPolicy.Detail) {
        val now = SystemClock.elapsedRealtime()
        // The counters advance even when load then fails, so lastAttemptAt still spaces the next
        // try.
        attempts++
        lastAttemptAt = now
        loadedAt = now
        recoveryKind = kind
        // item now holds the reloaded URL, so later ticks compare against it.
        item = cast
        AppLog.w("Cast", "Tv opnieuw laden ($kind, poging $attempts)")
        runCatching {
            val request = MediaLoadRequestData.Builder()
                .setMediaInfo(LiveMediaItemConverter().toMediaQueueItem(cast).media)
                .setAutoplay(true)
            // Films resume at the estimated current position; live loads get no time.
            if (!live) request.setCurrentTime(client.approximateStreamPosition)
            client.load(request.build())
        }.onFailure { AppLog.w("Cast", "Opnieuw laden mislukt: ${it.javaClass.simpleName}") }
    }

    private fun holdLock() {
        // The check on the wifi lock covers both locks, since they are acquired together.
        if (wifiLock?.isHeld == true) return
        runCatching {
            @Suppress("DEPRECATION")
            wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WelviVel:cast").apply { acquire() }
            // If creating the wifi lock throws, the wake lock is not taken either.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelviVel:cast").apply { acquire() }
        }
    }

    private fun releaseLock() {
        // Only held locks are released, so a call with nothing held does nothing.
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wifiLock = null
        wakeLock = null
    }

    /** Voorgrondmelding met de toestand van de cast; false als de dienst niet op de voorgrond mag. */
    private fun showNotification(state: CastHealth.State): Boolean {
        // Recorded first, even if startForeground then fails.
        shownState = state
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not fail, so this runs on every update.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.cast_keepalive_channel), NotificationManager.IMPORTANCE_LOW))
        // A tap opens PlayerActivity with show_cast set; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, PlayerActivity::class.java).putExtra("show_cast", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The array is indexed by State.ordinal, so its order has to follow the enum.
        val text = resources.getStringArray(R.array.cast_health_states)[state.ordinal]
        val n: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_player_play)
            .setContentTitle(item?.mediaMetadata?.title ?: getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Calling startForeground again with the same id replaces the shown notification; the type
        // argument is 0 below API 29.
        return runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, n,
                if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0)
        }.onFailure { AppLog.w("Cast", "Voorgrondmelding mislukt: ${it.javaClass.simpleName}") }.isSuccess
    }
}
