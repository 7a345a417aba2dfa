/*
 * Hands playback between the local player and a Cast receiver, following the lifecycle of Cast
 * sessions. A session listener registered between onStart and onStop calls attach when a session
 * starts or resumes, and detach when it ends. attach swaps the PlayerView to the shared
 * CastPlayer, loads the current channel on the TV and pauses the local player. detach puts the
 * local player back. While casting is true, play sends every channel change to the TV. When no
 * Cast framework is available, every call does nothing and the local player keeps playing.
 */
package com.welvivel.app

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Het cast-pad van de speler. Een cast-sessie wordt één keer per sessie gekoppeld
 * ([PlayerCastGate]): de CastPlayer van [CastPlayerHolder] neemt het beeld over en speelt wat de
 * speler speelt via [Cast.play] (relais en [CastKeepAliveService]). Eindigt de sessie, dan neemt
 * de lokale speler het weer over. Kan de tv een stream niet afspelen, dan meldt [onTvError] dat
 * (de speler probeert dan een dubbel). Zonder Cast-framework doet dit niets en speelt alles lokaal.
 */
class PlayerCast(
    private val activity: AppCompatActivity,
    private val playerView: PlayerView,
    private val current: () -> Channel?,
    private val localPlayer: () -> Player?,
    private val onTvError: () -> Unit,
    private val onCastingChanged: (Boolean) -> Unit,
) {
    private val gate = PlayerCastGate()
    /**
     * Null when the shared CastContext cannot be obtained. Every use goes through a safe call
     * inside runCatching, so nothing here throws without the Cast framework.
     */
    private val castContext = runCatching { CastContext.getSharedInstance(activity) }.getOrNull()

    /**
     * True only between a successful attach and the next detach. Callers use it to choose between
     * TV and local playback.
     */
    var casting = false
        private set

    /**
     * A start and a resume are handled the same way: both attach with the session id. An end
     * detaches. The other callbacks are deliberately ignored.
     */
    private val listener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = attach(sessionId)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = attach(session.sessionId)
        override fun onSessionEnded(session: CastSession, error: Int) = detach()
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    /**
     * Added to the CastPlayer in attach and removed in detach, so TV playback errors reach
     * onTvError only while casting.
     */
    private val tvListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            AppLog.w("Cast", "Tv speelt dit niet af: ${error.errorCodeName}")
            onTvError()
        }
    }

    /**
     * Only a connected session counts. A session that is still connecting yields null here.
     */
    private fun session(): CastSession? =
        runCatching { castContext?.sessionManager?.currentCastSession }.getOrNull()?.takeIf { it.isConnected }

    /** Luistert naar cast-sessies (onStart tot onStop); een lopende sessie wordt meteen gekoppeld. */
    fun onStart() {
        runCatching { castContext?.sessionManager?.addSessionManagerListener(listener, CastSession::class.java) }
        // Attaches a session that was already running when the listener was registered, for
        // example after the screen was rebuilt.
        session()?.let { attach(it.sessionId) }
    }

    fun onStop() {
        // This only unregisters the listener. casting and the PlayerView keep their state.
        runCatching { castContext?.sessionManager?.removeSessionManagerListener(listener, CastSession::class.java) }
    }

    /** Cast-weergave (melding, uitgebreide bediening): false als er geen cast-sessie is. */
    fun showCastView(): Boolean {
        val s = session() ?: return false
        attach(s.sessionId)
        // Reports casting after the attach attempt, so it is false when no CastPlayer could be
        // obtained.
        return casting
    }

    /** Een cast-sessie verbindt of is verbonden, maar hangt nog niet aan deze speler. */
    fun pending(): Boolean = PlayerLogic.shouldWaitForCast(casting,
        runCatching { castContext?.castState }.getOrNull().let { it == CastState.CONNECTING || it == CastState.CONNECTED })

    /** Speelt [ch] op de tv als er gecast wordt; false als de lokale speler moet spelen. */
    fun play(ch: Channel, positionMs: Long): Boolean {
        if (!casting) return false
        val p = CastPlayerHolder.get(activity) ?: return false
        Cast.play(activity, p, ch.url, ch.name, ch.logo, positionMs)
        return true
    }

    private fun attach(sessionId: String?) {
        // The gate decides, from the session id and casting, whether this call should attach. It
        // is marked attached only after a CastPlayer is available.
        if (!gate.shouldAttach(sessionId, casting)) return
        val p = CastPlayerHolder.get(activity) ?: return
        gate.attached(sessionId)
        val local = localPlayer()
        val ch = current()
        // Speelt de tv dit item al (melding, scherm opnieuw opgebouwd), dan niet opnieuw laden.
        if (ch != null && CastKeepAliveService.currentSource != ch.url) {
            // Movies and episodes continue at the local position, while live channels start at 0.
            // For example, a movie at 754000 ms resumes there on the TV, but a live channel is
            // sent 0.
            val vod = StreamKey.kindOf(ch.url).let { it == MediaKind.MOVIE || it == MediaKind.EPISODE }
            Cast.play(activity, p, ch.url, ch.name, ch.logo, if (vod) local?.currentPosition ?: 0L else 0L)
        }
        // Paused after the TV load so that the stream does not play in two places.
        local?.pause()
        p.addListener(tvListener)
        casting = true
        playerView.player = p
        // The phone screen may sleep while the TV plays. detach turns this back on.
        playerView.keepScreenOn = false
        AppLog.i("Cast", "Speler gekoppeld aan cast-sessie")
        onCastingChanged(true)
    }

    private fun detach() {
        // Reset even when not casting, so the next session is judged fresh by the gate.
        gate.reset()
        if (!casting) return
        casting = false
        playerView.player?.removeListener(tvListener)
        // The local player may be null, which leaves the view empty.
        playerView.player = localPlayer()
        playerView.keepScreenOn = true
        AppLog.i("Cast", "Cast-sessie voorbij: lokaal verder")
        onCastingChanged(false)
    }

    /** Geeft de CastPlayer vrij als er geen sessie meer loopt (onDestroy). */
    fun release() = CastPlayerHolder.releaseWithoutSession(session() != null)

    /** Keuze voor de tv-slaaptimer ([PlayerLogic.SLEEP_CHOICES]; 0 = uit). */
    fun showSleepDialog(sleepText: TextView) {
        val choices = PlayerLogic.SLEEP_CHOICES
        val labels = choices.map {
            // A choice of 0 gets the off label. Any positive value is shown as minutes.
            if (it > 0) activity.getString(R.string.player_sleep_minutes, it) else activity.getString(R.string.player_sleep_off)
        }.toTypedArray()
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.player_cast_sleep)
            .setItems(labels) { _, i ->
                CastKeepAliveService.setSleepTimer(activity, choices[i])
                // Refreshes right after setting the timer, so the remaining time shows at once.
                updateSleepText(sleepText)
            }
            .show()
    }

    /** Toont hoeveel minuten de tv-slaaptimer nog loopt, of verbergt [sleepText]. */
    fun updateSleepText(sleepText: TextView) {
        // Null means no timer is running. The text is shown only while casting with time left.
        val left = PlayerLogic.sleepMinutesLeft(CastKeepAliveService.sleepEndsAt, System.currentTimeMillis())
        if (casting && left != null) sleepText.text = activity.getString(R.string.player_sleep_left_minutes, left)
        sleepText.visibility = if (casting && left != null) View.VISIBLE else View.GONE
    }
}
