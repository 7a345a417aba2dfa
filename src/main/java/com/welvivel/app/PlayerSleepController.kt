package com.welvivel.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Date

// Lokale slaaptimer van de speler. De staat (mode/sleepEndsAt) leeft alleen in
// deze controller; alles wat van het scherm nodig is (speler, casten, PiP,
// mediasoort, statusmeldingen, cast-slaaptimer) komt binnen via
// functie-parameters. sleepOverlay/sleepLeftText/sleepCountdownText zijn de
// View-referenties voor de weergave van de timer.
class PlayerSleepController(
    private val activity: Activity,
    private val ui: Handler,
    private val playerView: PlayerView,
    private val exoPlayer: () -> ExoPlayer?,
    private val sleepLeftText: TextView,
    private val sleepCountdownText: TextView,
    private val sleepOverlay: View,
    private val isCasting: () -> Boolean,
    private val isInPip: () -> Boolean,
    private val kindNow: () -> MediaKind,
    private val isVodKind: () -> Boolean,
    private val currentStreamId: () -> String?,
    private val showCastSleepDialog: () -> Unit,
    private val updateCastSleepText: () -> Unit,
    private val showStatus: (String) -> Unit,
    private val cancelNextEpisode: () -> Unit,
    private val setResumeOnStart: (Boolean) -> Unit,
    private val onMonitorEvent: (String) -> Unit,
    private val onResumeIdle: () -> Unit,
    private val onResumeEnded: () -> Unit,
) {
    companion object {
        // Sleutels in de state-bundle.
        private const val STATE_SLEEP_MODE = "player_sleep_mode"
        private const val STATE_SLEEP_ENDS = "player_sleep_ends"
    }

    // Actieve modus, null als er geen lokale slaaptimer loopt. sleepEndsAt is de
    // eindtijd in elapsedRealtime; 0 bij ITEM_END of als de timer uit staat.
    var mode: SleepTimerLogic.Mode? = null
        private set
    private var sleepEndsAt: Long = 0L

    // Periodieke slaaptimer-tik; plant zichzelf opnieuw in tot de timer afloopt
    // of uitgaat.
    private val sleepLocalTick = Runnable {
        try {
            sleepTickNow()
        } catch (e: Throwable) {
            AppLog.w("Player", "Slaaptimer-tik mislukt: " + e.javaClass.simpleName)
        }
    }

    /** Keuzedialoog voor de lokale slaaptimer. */
    fun showDialog() {
        try {
            val labels = mutableListOf<String>()
            val actions = mutableListOf<() -> Unit>()
            for (minutesChoice in SleepTimerLogic.MINUTE_CHOICES) {
                labels.add(activity.getString(R.string.player_sleep_minutes, minutesChoice))
                // Minutes to milliseconds; for example, 15 becomes 900_000.
                actions.add { start(SleepTimerLogic.Mode.MINUTES, minutesChoice * 60_000L) }
            }
            // "Tot het einde van het programma": alleen als de EPG voor deze zender een
            // huidige uitzending kent; dan stopt afspelen na de eindtijd plus speling.
            val kind = kindNow()
            if (kind == MediaKind.LIVE) {
                val end = programEnd()
                if (end != null) {
                    labels.add(activity.getString(R.string.player_sleep_program_end, end.second))
                    actions.add {
                        // Opnieuw meten op het moment van kiezen: het programma kan
                        // veranderd zijn sinds de dialoog openging.
                        val endNow = programEnd()
                        // If the current programme has no end by now, choosing this entry does
                        // nothing.
                        if (endNow != null) start(SleepTimerLogic.Mode.PROGRAM_END, endNow.first)
                    }
                }
            }
            // "Einde van de film/aflevering": alleen aanbieden als de resterende
            // afspeeltijd al bekend is; de timer volgt daarna de echte afspeeltijd.
            if ((kind == MediaKind.MOVIE || kind == MediaKind.EPISODE) && itemRemainingMs() != null) {
                labels.add(
                    activity.getString(
                        if (kind == MediaKind.EPISODE) R.string.player_sleep_episode_end
                        else R.string.player_sleep_movie_end,
                    ),
                )
                actions.add { start(SleepTimerLogic.Mode.ITEM_END, 0L) }
            }
            labels.add(activity.getString(R.string.player_sleep_off))
            actions.add { cancel("uitgezet door de gebruiker", feedback = true) }

            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.player_cast_sleep)
                .setItems(labels.toTypedArray()) { _, which -> actions.getOrNull(which)?.invoke() }
                .show()
        } catch (e: Throwable) {
            AppLog.w("Player", "Slaaptimer-keuze openen mislukt: " + e.javaClass.simpleName)
        }
    }

    /** Wachttijd tot het einde van de huidige uitzending (incl. speling) en de
     * eindtijd als kloktekst, of null als de EPG geen huidige uitzending kent. */
    private fun programEnd(): Pair<Long, String>? = try {
        val sid = currentStreamId()
        val entries = if (sid != null) EpgCache.get(sid) else null
        val cur = if (entries != null) Epg.current(entries) else null
        val delay = if (cur != null) {
            SleepTimerLogic.programEndDelayMs(cur.startEpoch, cur.endEpoch, System.currentTimeMillis())
        } else null
        if (cur != null && delay != null) {
            // endEpoch is in seconds, so it is multiplied by 1000 for Date.
            delay to DateFormat.getTimeFormat(activity).format(Date(cur.endEpoch * 1000L))
        } else null
    } catch (e: Throwable) {
        null
    }

    /** Resterende afspeeltijd van de huidige film of aflevering (rekening houdend met
     * de afspeelsnelheid), of null zonder speler in beeld of als die niet te bepalen is. */
    private fun itemRemainingMs(): Long? {
        val p = exoPlayer() ?: return null
        // Only the player currently attached to the view counts; a player that exists but is not
        // shown yields null.
        if (playerView.player != p) return null
        return SleepTimerLogic.itemRemainingMs(p.duration, p.currentPosition, p.playbackParameters.speed)
    }

    /**
     * Zet een lokale slaaptimer. Tijdens casten opent in plaats daarvan de
     * cast-slaaptimerdialoog.
     */
    private fun start(mode: SleepTimerLogic.Mode, delayMs: Long) {
        // While casting, the local mode and end time stay as they were; the tv timer dialog takes
        // over.
        if (isCasting()) {
            showCastSleepDialog()
            return
        }
        this.mode = mode
        // ITEM_END keeps no end time and ignores delayMs, because each tick reads the remaining
        // time from the player. For the other modes a 30-minute choice gives elapsedRealtime() +
        // 1_800_000.
        sleepEndsAt = if (mode == SleepTimerLogic.Mode.ITEM_END) 0L
        else SystemClock.elapsedRealtime() + delayMs
        // Volume terug op vol voordat de nieuwe tik start.
        restorePlayerVolume()
        sleepOverlay.visibility = View.GONE
        val eta = when (mode) {
            SleepTimerLogic.Mode.MINUTES -> "${delayMs / 60_000} min"
            SleepTimerLogic.Mode.PROGRAM_END -> "einde van het programma, " + "over ${SleepTimerLogic.minutesLeft(delayMs)} min (incl. speling)"
            SleepTimerLogic.Mode.ITEM_END -> "einde van de film/aflevering"
        }
        AppLog.i("Player", "Slaaptimer (lokaal): $eta")
        showStatus(
            if (mode == SleepTimerLogic.Mode.ITEM_END) activity.getString(R.string.player_sleep_set_end)
            else activity.getString(R.string.player_sleep_set_minutes, SleepTimerLogic.minutesLeft(delayMs)),
        )
        // Removing before posting keeps a single tick chain, so starting a new timer over a
        // running one replaces its ticks instead of doubling them.
        ui.removeCallbacks(sleepLocalTick)
        ui.post(sleepLocalTick)
    }

    /**
     * Zet de lokale slaaptimer uit en het volume terug op vol. Met feedback = true
     * krijgt de gebruiker een statusmelding.
     */
    fun cancel(reden: String, feedback: Boolean = false) {
        ui.removeCallbacks(sleepLocalTick)
        // With no timer running, any leftover timer text is still hidden, and the volume and log
        // are left alone.
        if (mode == null) {
            updateSleepUi(null)
            return
        }
        mode = null
        sleepEndsAt = 0L
        restorePlayerVolume()
        updateSleepUi(null)
        AppLog.i("Player", "Slaaptimer uit ($reden)")
        if (feedback) showStatus(activity.getString(R.string.player_sleep_cancelled))
    }

    /** Zet het speler-volume terug op volledig. */
    private fun restorePlayerVolume() {
        try {
            exoPlayer()?.let { if (it.volume != 1f) it.volume = 1f }
        } catch (e: Throwable) {
            // Bewust genegeerd.
        }
    }

    /**
     * Eén slaaptimer-tik: is de tijd op, dan afronden; anders volume en weergave
     * bijwerken en de volgende tik plannen.
     */
    private fun sleepTickNow() {
        // A cleared mode ends the tick chain here. onDestroy() and done() rely on this to stop
        // rescheduling.
        if (mode == null) return
        if (isCasting()) {
            // Casten is intussen gestart: de tv-slaaptimer neemt het over.
            handOverToCast()
            return
        }
        val remaining = if (mode == SleepTimerLogic.Mode.ITEM_END) {
            // Geen film of aflevering meer in beeld: de timer heeft geen doel meer.
            if (!isVodKind()) {
                cancel("geen film of aflevering meer in beeld")
                return
            }
            // Nog geen resterende tijd bekend: weergave verbergen en later opnieuw proberen.
            itemRemainingMs() ?: run {
                updateSleepUi(null)
                ui.postDelayed(sleepLocalTick, 2000L)
                return
            }
        } else SleepTimerLogic.remainingMs(sleepEndsAt, SystemClock.elapsedRealtime())
        if (remaining <= 0L) {
            done()
            return
        }
        // Volume tegen het einde laten zakken, alleen bij de speler die in beeld is.
        exoPlayer()?.let { p ->
            if (playerView.player === p) {
                val volume = SleepTimerLogic.fadeVolume(remaining)
                if (p.volume != volume) p.volume = volume
            }
        }
        updateSleepUi(remaining)
        ui.postDelayed(sleepLocalTick, SleepTimerLogic.nextTickMs(remaining))
    }

    private fun updateSleepUi(remainingMs: Long?) {
        if (remainingMs != null && mode != null && !isCasting()) {
            // Exactly 60_000 ms already shows seconds; 60_001 ms still shows minutes.
            sleepLeftText.text = if (remainingMs > 60_000L) {
                activity.getString(R.string.player_sleep_left_minutes, SleepTimerLogic.minutesLeft(remainingMs))
            } else {
                activity.getString(R.string.player_sleep_left_seconds, SleepTimerLogic.secondsLeft(remainingMs))
            }
            sleepLeftText.visibility = View.VISIBLE
            // Duidelijke aftelling aan het einde, niet in PiP.
            if (SleepTimerLogic.inCountdown(remainingMs) && !isInPip()) {
                sleepCountdownText.text = activity.getString(R.string.player_sleep_countdown, SleepTimerLogic.secondsLeft(remainingMs))
                sleepCountdownText.visibility = View.VISIBLE
            } else sleepCountdownText.visibility = View.GONE
        } else {
            sleepLeftText.visibility = View.GONE
            sleepCountdownText.visibility = View.GONE
        }
    }

    /** Slaaptimer afgelopen: pauzeert het afspelen, laat het scherm uitgaan en toont
     * de slaap-overlay. */
    fun done() {
        // The mode is captured before it is cleared so the log line can still name it.
        val mode = this.mode
        ui.removeCallbacks(sleepLocalTick)
        this.mode = null
        sleepEndsAt = 0L
        updateSleepUi(null) // timeroverlays meteen weg
        AppLog.i("Player", "Slaaptimer afgelopen (${mode?.name}); afspelen gepauzeerd, scherm mag uit")
        try {
            cancelNextEpisode()
            // Bewust gepauzeerd: niet automatisch hervatten bij terugkeer.
            setResumeOnStart(false)
            // Volume back to 1 because the fade may have left it low, which would make the next
            // playback quiet.
            exoPlayer()?.let { it.pause(); it.volume = 1f }
            onMonitorEvent("slaaptimer afgelopen; afspelen gepauzeerd")
            playerView.keepScreenOn = false
            playerView.hideController()
            sleepOverlay.visibility = View.VISIBLE
        } catch (e: Throwable) {
            AppLog.w("Player", "Slaaptimer afronden mislukt: " + e.javaClass.simpleName)
        }
    }

    /** Gebruiker kijkt verder na de slaaptimer: overlay weg en het afspelen hervat
     * (of opnieuw gestart als de speler leeg of afgelopen is). */
    fun resumeAfterSleep() {
        sleepOverlay.visibility = View.GONE
        // The screen stays on only for local playback; while casting it may go off.
        playerView.keepScreenOn = !isCasting()
        AppLog.i("Player", "Verder kijken na de slaaptimer")
        try {
            restorePlayerVolume()
            val p = exoPlayer()
            // While casting, the local player is not resumed; only the overlay and volume are
            // reset.
            if (!isCasting() && p != null) {
                when (p.playbackState) {
                    Player.STATE_IDLE -> onResumeIdle()
                    Player.STATE_ENDED -> onResumeEnded()
                    else -> p.play()
                }
            }
        } catch (e: Throwable) {
            AppLog.w("Player", "Verder kijken na de slaaptimer mislukt: " + e.javaClass.simpleName)
        }
    }

    /** Casten gestart terwijl een lokale slaaptimer liep: de lokale timer gaat uit en
     * de resterende tijd wordt een tv-slaaptimer. Loopt er al een tv-slaaptimer, dan
     * blijft die staan. ITEM_END wordt niet overgezet. */
    fun handOverToCast() {
        // Remaining time is read before cancel(), because cancel() sets sleepEndsAt to 0.
        val mode = this.mode ?: return
        val remaining = if (mode == SleepTimerLogic.Mode.ITEM_END) null
        else SleepTimerLogic.remainingMs(sleepEndsAt, SystemClock.elapsedRealtime())
        cancel("casten gestart")
        if (remaining == null) return
        // A remainder that castMinutes cannot turn into minutes is not handed over.
        val minutes = SleepTimerLogic.castMinutes(remaining) ?: return
        try {
            // A tv timer that is already running wins; the local remainder is dropped.
            if (PlayerLogic.sleepMinutesLeft(CastKeepAliveService.sleepEndsAt, System.currentTimeMillis()) != null) return // tv-timer loopt al
            CastKeepAliveService.setSleepTimer(activity, minutes)
            updateCastSleepText()
            showStatus(activity.getString(R.string.player_sleep_to_tv, minutes))
        } catch (e: Throwable) {
            AppLog.w("Player", "Slaaptimer naar de tv overzetten mislukt: " + e.javaClass.simpleName)
        }
    }

    /** Bewaart een lopende lokale slaaptimer, zodat hij het opnieuw opbouwen van het
     * scherm overleeft. */
    fun saveState(outState: Bundle) {
        // With no timer running, nothing is written, and restoreState then finds no mode.
        val m = mode ?: return
        outState.putString(STATE_SLEEP_MODE, m.name)
        outState.putLong(STATE_SLEEP_ENDS, sleepEndsAt)
    }

    /** Zie [saveState]: herstelt de bewaarde timer alleen als die nog loopt. */
    fun restoreState(saved: Bundle?) {
        try {
            if (saved == null) return
            // Een onbekende modus levert null op: dan niets herstellen.
            val m = SleepTimerLogic.Mode.parse(saved.getString(STATE_SLEEP_MODE)) ?: return
            val ends = saved.getLong(STATE_SLEEP_ENDS, 0L)
            // ITEM_END is restored regardless since its stored end is 0; timed modes only if time
            // is left on the elapsedRealtime clock.
            if (
                m == SleepTimerLogic.Mode.ITEM_END ||
                SleepTimerLogic.remainingMs(ends, SystemClock.elapsedRealtime()) > 0L
            ) {
                mode = m
                sleepEndsAt = ends
                AppLog.i("Player", "Slaaptimer hersteld na het opnieuw opbouwen van het scherm")
                // Posted rather than run directly, so the first tick runs on the handler after
                // restoring finishes.
                ui.post(sleepLocalTick)
            }
        } catch (e: Throwable) {
            AppLog.w("Player", "Slaaptimer herstellen mislukt: " + e.javaClass.simpleName)
        }
    }

    /** Wist de slaaptimer als de speler gesloten wordt. */
    fun onDestroy() {
        // Clearing the mode is enough; any tick still queued returns at its mode check.
        if (mode != null) AppLog.i("Player", "Slaaptimer gewist (speler gesloten)")
        mode = null
    }
}
