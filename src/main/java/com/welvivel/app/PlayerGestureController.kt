/*
 * Turns touches on the player view into player actions. attach builds a GestureDetector and feeds
 * it every event from the view's touch listener. Flings are sorted by PlayerLogic.classifySwipe
 * into PiP, info, channel-panel or zap actions, vertical drags change window brightness or music
 * volume, and double taps call seekStep. gestureMode is shared state: the first qualifying scroll
 * sets it, flings are ignored while it is set, and only the touch listener clears it on UP or
 * CANCEL. Gestures do nothing until attach has been called.
 */
package com.welvivel.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.ui.PlayerView

/**
 * Alle gebaren op de afspeler; de herkenning zelf zit in [PlayerLogic].
 */
class PlayerGestureController(
    private val activity: Activity,
    private val ui: Handler,
    private val playerView: PlayerView,
    private val gestureLevelText: TextView,
    private val seekBackText: TextView,
    private val seekForwardText: TextView,
    private val seekBackRipple: View,
    private val seekForwardRipple: View,
    private val isCasting: () -> Boolean,
    private val isInPip: () -> Boolean,
    private val isChannelPanelVisible: () -> Boolean,
    private val kindNow: () -> MediaKind,
    private val isVodKind: () -> Boolean,
    private val channelCount: () -> Int,
    private val enterPip: () -> Unit,
    private val showChannelPanel: () -> Unit,
    private val zap: (Int) -> Unit,
    /** Omhoog-veeg: toon de kijk-info-overlay. */
    private val showInfo: () -> Unit = {},
    /** true = het scherm is op slot: gebaren worden genegeerd. */
    private val isLocked: () -> Boolean = { false },
) {
    // Zero means no drag is active; the side chosen on the first qualifying scroll event holds
    // until the finger lifts.
    private var gestureMode = 0 // -1 helderheid, 1 geluid
    // The start level and start Y anchor the whole drag, so every scroll event computes the level
    // from the total travel rather than from per-event distances.
    private var gestureStartLevel = 0f
    private var gestureStartY = 0f
    // Collects rapid seek taps into one total; hideSeekFeedback resets it 900 ms after the last
    // tap, so later taps start a new total.
    private val seekAcc = PlayerRemote.SeekAccumulator()
    // The audio service is fetched on the first volume drag, not when the controller is built.
    private val audio by lazy { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Posted 700 ms after a drag ends, and cancelled by showGestureLevel so the label stays
    // visible while the finger keeps moving.
    private val hideGestureLevel = Runnable { gestureLevelText.visibility = View.GONE }
    private val hideSeekFeedback = Runnable {
        Motion.disappear(seekBackText)
        Motion.disappear(seekForwardText)
        seekAcc.reset()
    }

    // Eerst de helderheid van het venster, anders de systeeminstelling;
    // mislukt dat, dan start de veeg gewoon bij 50%.
    private fun currentBrightness(): Float {
        // A negative window value means the window follows the system brightness, so the system
        // setting is read instead.
        val w = activity.window.attributes.screenBrightness
        if (w >= 0f) return w
        return try {
            val sys = Settings.System.getInt(
                activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS,
            )
            // The system setting uses a 0 to 255 scale; for example, 128 gives about 0.50.
            sys / 255f
        } catch (e: Throwable) {
            0.5f
        }
    }

    private fun setBrightness(level: Float) {
        val lp = activity.window.attributes
        lp.screenBrightness = level.coerceIn(0.02f, 1f) // nooit volledig zwart
        // The attributes must be assigned back to the window for the new brightness to take
        // effect.
        activity.window.attributes = lp
        showGestureLevel(activity.getString(R.string.player_gesture_brightness, Math.round(level * 100)))
    }

    private fun currentVolumeFraction(): Float {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Gives a 0 to 1 fraction, for example volume 7 of max 15 gives 0.467; a max of 0 gives 0.
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat() else 0f
    }

    private fun setVolumeFraction(level: Float) {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return
        // For example, level 0.5 with max 15 gives round(7.5) = 8.
        val step = Math.round(level * max)
        // Bewust GEEN FLAG_SHOW_UI: onze eigen procentoverlay blijft staan.
        try {
            // The volume is written only when the rounded step changes, so small movements within
            // one step make no system call.
            if (step != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) audio.setStreamVolume(
                AudioManager.STREAM_MUSIC, step, 0,
            )
        } catch (e: Throwable) { /* stil; niets te doen */
        }
        // The percentage comes from the rounded step, so the label moves in steps; step 8 of 15
        // shows 53%.
        showGestureLevel(activity.getString(R.string.player_gesture_volume, Math.round(step * 100f / max)))
    }

    private fun showGestureLevel(text: String) {
        gestureLevelText.text = text
        gestureLevelText.visibility = View.VISIBLE
        ui.removeCallbacks(hideGestureLevel)
    }

    // Zapping needs a live item and at least two channels; returning false leaves the fling
    // unconsumed.
    private fun zapBySwipe(delta: Int): Boolean {
        if (kindNow() == MediaKind.LIVE && channelCount() >= 2) {
            zap(delta)
            return true
        }
        return false
    }

    fun attach() {
        // Thresholds are given in dp and converted to pixels; at density 2 a swipe needs 192 px
        // and the right edge zone is 56 px wide.
        val density = activity.resources.displayMetrics.density
        val swipeMinPx = 96 * density
        val edgeActivatePx = 28 * density
        val detector = GestureDetector(
            activity,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                    // Tijdens een helderheid-/geluidveeg telt een fling niet als eigen gebaar.
                    if (gestureMode != 0) return true
                    // e1 can be null when the detector missed the down event; without it no swipe
                    // can be classified.
                    if (e1 != null && !isInPip() && !activity.isFinishing && !isLocked()) {
                        when (
                            PlayerLogic.classifySwipe(e1.x, e1.y, e2.x, e2.y, vx, vy, playerView.width, swipeMinPx, edgeActivatePx)
                        ) {
                            PlayerLogic.Swipe.DOWN -> {
                                // Tijdens casten geen PiP.
                                if (isCasting()) return false
                                AppLog.i("UI", "Veeg omlaag: speler gaat naar de kleine weergave (PiP)")
                                enterPip()
                                return true
                            }

                            PlayerLogic.Swipe.UP -> {
                                // Alleen lokaal tonen, niet tijdens casten of met open kanaalpaneel.
                                if (!isCasting() && !isChannelPanelVisible()) {
                                    showInfo()
                                    return true
                                }
                                return false
                            }

                            // The channel panel opens only when PlayerLogic.zapAllowed accepts the
                            // current kind and channel count.
                            PlayerLogic.Swipe.FROM_RIGHT_EDGE -> if (PlayerLogic.zapAllowed(kindNow(), channelCount())) {
                                showChannelPanel()
                                return true
                            } else return false

                            // A left swipe passes +1 to zap and a right swipe passes −1, both only
                            // under zapBySwipe's live-and-two-channels rule.
                            PlayerLogic.Swipe.LEFT -> return zapBySwipe(1)

                            PlayerLogic.Swipe.RIGHT -> return zapBySwipe(-1)

                            PlayerLogic.Swipe.NONE -> {}
                        }
                    }
                    return false
                }

                /**
                 * Verticale veeg: links = helderheid, rechts = geluid. De kant
                 * wordt bij de start van het gebaar vastgezet.
                 */
                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float,
                ): Boolean {
                    // Same guards as a fling, plus casting and an open channel panel, which would
                    // otherwise compete with the drag.
                    if (e1 == null || isInPip() || activity.isFinishing || isCasting() || isChannelPanelVisible() || isLocked()) return false
                    if (gestureMode == 0) {
                        val dx = e2.x - e1.x
                        val dy = e2.y - e1.y
                        // The drag direction is checked only until a mode is chosen, with a 16 dp
                        // threshold.
                        if (!PlayerLogic.isVerticalDrag(dx, dy, 16 * density)) return false
                        // De rechterrand hoort bij de veeg naar het kanaalpaneel.
                        if (e1.x >= playerView.width - edgeActivatePx) return false
                        val side = PlayerLogic.tapSide(e1.x, playerView.width)
                        if (side == 0) return false // midden: geen regelaar
                        gestureMode = side
                        // Starting from the real current value lets a drag continue from where
                        // brightness or volume already is, with no jump.
                        gestureStartLevel = if (side < 0) currentBrightness() else currentVolumeFraction()
                        // Anchoring to e2 rather than e1 means the distance travelled before the
                        // drag qualified does not shift the level.
                        gestureStartY = e2.y
                    }
                    val level = PlayerLogic.levelAfterDrag(
                        gestureStartLevel,
                        e2.y - gestureStartY,
                        playerView.height,
                    )
                    // A negative mode is the left side (brightness); a positive mode is the right
                    // side (volume).
                    if (gestureMode < 0) setBrightness(level) else setVolumeFraction(level)
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // Double-tap seeking works only for VOD kinds on an unlocked screen; a tap in
                    // the middle zone gives side 0 and is ignored.
                    if (!isVodKind() || isLocked()) return false
                    val dir = PlayerLogic.tapSide(e.x, playerView.width)
                    if (dir == 0) return false
                    seekStep(dir)
                    return true
                }
            },
        )
        playerView.setOnTouchListener { v, event ->
            val handled = detector.onTouchEvent(event)
            // When a drag ends, the mode is cleared, the level label is set to hide, and the UP
            // event is consumed instead of the detector's result.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                if (gestureMode != 0) {
                    gestureMode = 0
                    ui.removeCallbacks(hideGestureLevel)
                    ui.postDelayed(hideGestureLevel, 700)
                    // Geef de view een CANCEL, zodat het afgeronde veeggebaar geen tik wordt.
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    v.onTouchEvent(cancel)
                    cancel.recycle()
                    return@setOnTouchListener true
                }
            }
            handled
        }
    }

    /**
     * VOD ±10s. −1 = achteruit, +1 = vooruit. Snelle tikken worden opgestapeld.
     */
    fun seekStep(direction: Int) {
        val p = playerView.player ?: return
        val sign = if (direction < 0) -1 else 1
        // The total is used only for the label; each tap still seeks a single SEEK_STEP_MS from
        // the current position.
        val totalSeconds = seekAcc.step(sign, SystemClock.elapsedRealtime())
        // An unknown duration is passed to seekTarget as −1.
        val duration = p.duration.takeIf { it != androidx.media3.common.C.TIME_UNSET } ?: -1L
        val timeLabel = if (p.isCurrentMediaItemLive) {
            val live = livePointMs(p)
            when (val target = PlayerLogic.liveSeekTarget(p.currentPosition, sign * PlayerLogic.SEEK_STEP_MS, live)) {
                null -> {
                    // Geen doel meer: terug naar het livepunt als we er nog achter zitten.
                    if (p.currentPosition < live - 1_000L) p.seekToDefaultPosition()
                    activity.getString(R.string.player_live_badge)
                }
                else -> {
                    p.seekTo(target)
                    // The label shows how far the new target lies behind the live point.
                    PlayerRemote.behindLabel(PlayerLogic.behindLiveMs(target, live))
                }
            }
        } else {
            val target = PlayerLogic.seekTarget(p.currentPosition, sign * PlayerLogic.SEEK_STEP_MS, duration)
            p.seekTo(target)
            // For non-live media the label is the target time itself.
            PlayerRemote.clock(target)
        }
        Haptics.tick(playerView)
        val show = if (sign < 0) seekBackText else seekForwardText
        val hide = if (sign < 0) seekForwardText else seekBackText
        val ripple = if (sign < 0) seekBackRipple else seekForwardRipple
        // Only one direction's label shows at a time.
        hide.visibility = View.GONE
        // Stap + de bereikte tijd.
        show.text = "${PlayerRemote.seekLabel(totalSeconds)}\n$timeLabel"
        // The fade-in runs only when the label was hidden, so quick repeated taps do not make it
        // flicker.
        if (show.visibility != View.VISIBLE) {
            show.alpha = 0f
            show.visibility = View.VISIBLE
            show.animate().alpha(1f).setDuration(150L).start()
        }
        // The scale pulse runs on every tap, even when the label is already visible.
        show.scaleX = 0.92f
        show.scaleY = 0.92f
        show.animate().scaleX(1f).scaleY(1f).setDuration(150L).start()
        // Ring die naar buiten uitdooft.
        ripple.animate().cancel()
        ripple.visibility = View.VISIBLE
        ripple.alpha = 0.9f
        ripple.scaleX = 0.7f
        ripple.scaleY = 0.7f
        ripple.animate().alpha(0f).scaleX(1.5f).scaleY(1.5f).setDuration(450L)
            .withEndAction { ripple.visibility = View.GONE }.start()
        // Each tap pushes the hide time back to 900 ms after the latest tap.
        ui.removeCallbacks(hideSeekFeedback)
        ui.postDelayed(hideSeekFeedback, 900)
    }

    companion object {
        /** Standaardpositie (livepunt) van het huidige live-venster, anders 0. */
        fun livePointMs(p: Player): Long {
            val timeline = p.currentTimeline
            // An empty timeline has no window to read, so 0 is returned.
            if (timeline.isEmpty) return 0L
            val window = Timeline.Window()
            timeline.getWindow(p.currentMediaItemIndex, window)
            // A negative default position is raised to 0, and a window that is not live also gives
            // 0.
            return if (window.isLive()) window.defaultPositionMs.coerceAtLeast(0L) else 0L
        }
    }
}
