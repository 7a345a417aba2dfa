package com.welvivel.app

import java.net.URI

/**
 * Pure decisions behind cast recovery, kept on primitives so they can be
 * unit-tested without Android or a live Cast session.
 */
object CastPolicy {

    const val FOREIGN_STOP_MS = 120000L
    const val GIVE_UP_AFTER_MS = 1800000L
    const val IDLE_REASON_CANCELED = 2
    const val IDLE_REASON_FINISHED = 1
    const val MEDIA_TYPE_GENERIC = 0
    const val MEDIA_TYPE_MOVIE = 1
    const val MEDIA_TYPE_TV_SHOW = 2
    const val OWN_RECEIVER_IDLE_GRACE_MS = 45000L
    const val PAUSE_RELEASE_MS = 300000L
    const val QUEUE_TRUST_AFTER_MS = 30000L
    const val RECOVERING_GRACE_MS = 60000L
    const val RELAY_ALIVE_MS = 90000L
    const val STATUS_APPLICATION_NOT_RUNNING = 2005
    const val STATUS_SUCCESS = 0
    const val USER_STOP_WINDOW_MS = 10000L

    private val VOD_ID = Regex("^/v/([A-Za-z0-9_-]{4,})$")

    /**
     * True when the session reported a deliberate end, or the user pressed
     * stop no more than [USER_STOP_WINDOW_MS] ago.
     */
    fun endedByUser(error: Int, userStopAtMs: Long, nowMs: Long): Boolean =
        sessionEndedDeliberately(error) ||
            (userStopAtMs > 0 && nowMs - userStopAtMs in 0..USER_STOP_WINDOW_MS)

    /** How long since the lost clock started. Zero when it is not running. A
     *  clock slightly in the future is "nothing yet", not an error. */
    fun lostForMs(lostSince: Long, now: Long): Long =
        if (lostSince <= 0) 0 else (now - lostSince).coerceAtLeast(0)

    /**
     * Have we lost the TV for so long that the session is gone?
     *
     * Needs both the lost clock to have reached [GIVE_UP_AFTER_MS] and the
     * relay to be inactive or silent for at least [RELAY_ALIVE_MS].
     */
    fun shouldGiveUp(
        lostSince: Long,
        now: Long,
        relayActive: Boolean,
        relaySilentMs: Long
    ): Boolean =
        lostSince > 0 && lostForMs(lostSince, now) >= GIVE_UP_AFTER_MS &&
            (!relayActive || relaySilentMs < 0 || relaySilentMs >= RELAY_ALIVE_MS)

    /** What to do with the relay's lock. */
    enum class LockAction { HOLD, RELEASE, RELEASE_AND_STOP }

    /**
     * Whether the relay's lock is held, released, or released with the cast
     * stopped, from the session, player and relay state.
     */
    fun lockAction(
        relayActive: Boolean,
        hasSession: Boolean,
        playerState: Int,
        idleReason: Int,
        pausedForMs: Long,
        foreignForMs: Long,
        relaySilentMs: Long
    ): LockAction = when {
        // Something foreign has held the TV long enough to be confirmed.
        foreignForMs >= FOREIGN_STOP_MS -> LockAction.RELEASE_AND_STOP
        !relayActive -> LockAction.RELEASE
        !hasSession -> when {
            // No session, but the relay was heard from recently: keep holding.
            relaySilentMs in 0 until RELAY_ALIVE_MS -> LockAction.HOLD
            else -> LockAction.RELEASE
        }
        // A foreign session not yet confirmed: release without stopping.
        foreignForMs > 0 -> LockAction.RELEASE
        // Paused: release only after a long pause.
        playerState == CastWatchdog.STATE_PAUSED -> when {
            pausedForMs >= PAUSE_RELEASE_MS -> LockAction.RELEASE
            else -> LockAction.HOLD
        }
        // Idle because playback finished or was canceled.
        playerState == CastWatchdog.STATE_IDLE &&
            (idleReason == IDLE_REASON_CANCELED ||
                idleReason == IDLE_REASON_FINISHED) -> LockAction.RELEASE
        else -> LockAction.HOLD
    }

    /**
     * What the phone can tell about reaching the TV from its own Wi-Fi facts:
     * no LAN address means off Wi-Fi; a known TV address outside the phone's
     * subnet means another network; anything else is OK.
     */
    enum class Reach { OK, OFF_WIFI, OTHER_NETWORK }

    fun phoneReach(ownLanIp: String?, prefixLength: Int, tvIp: String?): Reach {
        if (ownLanIp.isNullOrBlank()) return Reach.OFF_WIFI
        if (!tvIp.isNullOrBlank() && !sameSubnet(ownLanIp, prefixLength, tvIp))
            return Reach.OTHER_NETWORK
        return Reach.OK
    }

    /**
     * Same subnet under a prefix: (a & m) == (b & m).
     * Unparseable input on either side, or a zero prefix, answers true.
     */
    fun sameSubnet(ownIp: String, prefixLength: Int, otherIp: String): Boolean {
        val own = parseIpv4(ownIp) ?: return true
        val other = parseIpv4(otherIp) ?: return true
        val p = prefixLength.coerceIn(0, 32)
        if (p == 0) return true
        val mask = (-1L shl (32 - p)) and 0xFFFFFFFFL
        return (own and mask) == (other and mask)
    }

    fun parseIpv4(ip: String): Long? {
        val parts = ip.trim().split('.')
        if (parts.size != 4) return null
        var v = 0L
        for (p in parts) {
            val o = p.toIntOrNull() ?: return null
            if (o !in 0..255) return null
            v = (v shl 8) or o.toLong()
        }
        return v
    }

    /**
     * The relay URL a cast of [source] should carry: [base] followed by the
     * path registered for the live or VOD source.
     */
    fun expectedRelayUrl(
        base: String,
        live: Boolean,
        source: String,
        registerLive: (String) -> String,
        registerVod: (String) -> String
    ): String {
        val path = if (live) registerLive(Cast.castUrl(source)) else registerVod(source)
        return base.trimEnd('/') + path
    }

    /**
     * True when two media URLs share scheme, host, effective port and raw
     * path. If either cannot be parsed, they are compared without their query.
     */
    fun sameTarget(urlA: String, urlB: String): Boolean = try {
        val a = URI(urlA)
        val b = URI(urlB)
        a.scheme.equals(b.scheme, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            effectivePort(a) == effectivePort(b) &&
            (a.rawPath ?: "") == (b.rawPath ?: "")
    } catch (e: Throwable) {
        urlA.substringBefore('?') == urlB.substringBefore('?')
    }

    private fun effectivePort(u: URI): Int =
        if (u.port >= 0) u.port else if (u.scheme.equals("https", ignoreCase = true)) 443 else 80

    /**
     * The receiver-metadata type for an item: live channels are generic,
     * "/series/" sources are TV shows, anything else (or no source) a movie.
     */
    fun metadataTypeFor(live: Boolean, source: String?): Int = when {
        live -> MEDIA_TYPE_GENERIC
        source?.contains("/series/") == true -> MEDIA_TYPE_TV_SHOW
        else -> MEDIA_TYPE_MOVIE
    }

    /**
     * How long the sleep countdown may wait before its next check so it lands
     * when the timer ends. Null when no countdown is running or the remaining
     * time is not within the next tick.
     */
    fun sleepDelayBeforeNextTick(sleepEndsAt: Long, now: Long, tickMs: Long): Long? {
        if (sleepEndsAt <= 0) return null
        val rem = sleepEndsAt - now
        return if (rem in 1..tickMs) rem else null
    }

    /** Did the session end on purpose: a success status, or the receiver
     *  application no longer running? */
    fun sessionEndedDeliberately(error: Int): Boolean =
        error == STATUS_SUCCESS ||
            error == STATUS_APPLICATION_NOT_RUNNING

    /** Has the sleep countdown's moment arrived? */
    fun sleepDue(sleepEndsAt: Long, now: Long): Boolean =
        sleepEndsAt > 0 && now >= sleepEndsAt

    enum class Detail {
        NONE, CONNECTING, PLAYING, PAUSED, BUFFERING, RECOVERING,
        RECOVERING_FREEZE,
        RECOVERING_RELAY,
        RECOVERING_SESSION, TV_UNREACHABLE, PHONE_OFF_WIFI, PHONE_OTHER_NETWORK, RELAY_FAILED,
        OTHER_APP, STOPPED, FINISHED
    }

    data class Health(
        val state: CastHealth.State,
        val detail: Detail,
        val attempt: Int = 0
    )

    data class HealthInput(
        val hasSession: Boolean,
        val resuming: Boolean,
        val relayActive: Boolean,
        val reach: Reach,
        val relayBroken: Boolean,
        val hasWatch: Boolean,
        val playerState: Int,
        val idleReason: Int,
        val ours: Boolean,
        val recoveryAttempt: Int,
        val recentReload: Boolean,
        val recoveryKind: Detail = Detail.RECOVERING
    )

    fun health(input: HealthInput): Health = when {
        // The phone cannot reach the network the TV is on.
        input.relayActive && input.reach == Reach.OFF_WIFI ->
            Health(CastHealth.State.PHONE_UNREACHABLE, Detail.PHONE_OFF_WIFI)
        input.relayActive && input.reach == Reach.OTHER_NETWORK ->
            Health(CastHealth.State.PHONE_UNREACHABLE, Detail.PHONE_OTHER_NETWORK)
        !input.hasSession -> if (input.resuming) Health(CastHealth.State.RECOVERING, Detail.RECOVERING_SESSION)
            else Health(CastHealth.State.TV_UNREACHABLE, Detail.TV_UNREACHABLE)
        // A session without our watch: active playback (playing, paused or
        // buffering) belongs to another app, anything else is still connecting.
        !input.hasWatch ->
            if (input.playerState == CastWatchdog.STATE_PLAYING ||
                input.playerState == CastWatchdog.STATE_PAUSED ||
                input.playerState == CastWatchdog.STATE_BUFFERING)
                Health(CastHealth.State.OTHER_APP, Detail.OTHER_APP)
            else Health(CastHealth.State.CONNECTING, Detail.CONNECTING)
        input.relayActive && input.relayBroken -> Health(
            CastHealth.State.PHONE_UNREACHABLE, Detail.RELAY_FAILED
        )
        !input.ours -> Health(CastHealth.State.OTHER_APP, Detail.OTHER_APP)
        input.playerState == CastWatchdog.STATE_IDLE -> when (input.idleReason) {
            IDLE_REASON_FINISHED -> Health(CastHealth.State.STOPPED, Detail.FINISHED)
            IDLE_REASON_CANCELED -> Health(CastHealth.State.STOPPED, Detail.STOPPED)
            // Any other idle reason is treated as a recovery in progress.
            else -> Health(
                CastHealth.State.RECOVERING, input.recoveryKind, input.recoveryAttempt.coerceAtLeast(1)
            )
        }
        // A recent reload that is not playing yet still counts as recovering.
        input.recentReload && input.recoveryAttempt > 0 &&
            input.playerState != CastWatchdog.STATE_PLAYING ->
            Health(
                CastHealth.State.RECOVERING, input.recoveryKind,
                input.recoveryAttempt.coerceAtLeast(1)
            )
        else -> when (input.playerState) {
            CastWatchdog.STATE_PLAYING -> Health(CastHealth.State.PLAYING, Detail.PLAYING)
            CastWatchdog.STATE_PAUSED -> Health(CastHealth.State.PAUSED, Detail.PAUSED)
            CastWatchdog.STATE_BUFFERING -> Health(CastHealth.State.BUFFERING, Detail.BUFFERING)
            else -> Health(CastHealth.State.CONNECTING, Detail.CONNECTING)
        }
    }

    /**
     * Whether a relay repair may start: only for a live relay cast that is
     * not our own direct one, and whose URL path starts with "/live/".
     */
    fun relayHealAllowed(
        live: Boolean,
        castUrlIsRelay: Boolean,
        ownDirect: Boolean,
        castUrl: String
    ): Boolean {
        if (live && castUrlIsRelay && !ownDirect) {
            val path = pathOf(castUrl) ?: return false
            return path.startsWith("/live/")
        }
        return false
    }

    /** The VOD id captured from the URL's path, or null when it does not match. */
    fun vodIdOf(url: String): String? {
        val path = pathOf(url) ?: return null
        return VOD_ID.matchEntire(path)?.groupValues?.get(1)
    }

    /** The URL's raw path, or null when it is missing, empty or unparseable. */
    fun pathOf(url: String): String? {
        try {
            val rawPath = URI(url).rawPath
            if (rawPath != null) {
                return rawPath.ifEmpty { null }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    /** Idle recovery is always allowed unless the cast is our own direct one,
     *  which first gets [OWN_RECEIVER_IDLE_GRACE_MS] of idle time. */
    fun idleRecoveryAllowed(ownDirect: Boolean, idleForMs: Long): Boolean =
        !ownDirect || idleForMs >= OWN_RECEIVER_IDLE_GRACE_MS

    fun ownDirect(ownReceiver: Boolean, castUrlIsRelay: Boolean): Boolean =
        ownReceiver && !castUrlIsRelay

    /**
     * An end-of-watch queue advance is trusted once the current item has been
     * seen, or after [QUEUE_TRUST_AFTER_MS] of observing the session.
     */
    fun queueAdvanceTrusted(currentSeen: Boolean, sinceObserveMs: Long): Boolean =
        currentSeen || sinceObserveMs >= QUEUE_TRUST_AFTER_MS
}
