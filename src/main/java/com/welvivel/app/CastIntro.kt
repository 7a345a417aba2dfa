package com.welvivel.app

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay

/**
 * Eenmalige uitleg-popup bij de cast-knop, via een [IntroductoryOverlay].
 *
 * "Eenmalig" wordt bijgehouden in de `settings`-preferences; na het sluiten van de uitleg
 * wordt die vlag gezet en komt de popup niet meer terug.
 *
 * Lukt `CastContext.getSharedInstance()` niet, dan wordt er niets getoond.
 */
class CastIntro private constructor(
    private val activity: AppCompatActivity,
    private val button: MediaRouteButton,
) : DefaultLifecycleObserver {

    private var overlay: IntroductoryOverlay? = null

    /** Null zodra de Cast-SDK er niet is — dan is er ook niets te introduceren. */
    private val castContext: CastContext? = runCatching { CastContext.getSharedInstance(activity) }.getOrNull()

    private val listener = CastStateListener { state ->
        // Alleen tonen zodra er een apparaat beschikbaar is.
        if (state != CastState.NO_DEVICES_AVAILABLE) show()
    }

    override fun onResume(owner: LifecycleOwner) {
        val ctx = castContext ?: return
        if (done()) return
        runCatching {
            // De listener meldt alleen wijzigingen, dus ook de huidige toestand navragen.
            ctx.addCastStateListener(listener)
            if (ctx.castState != CastState.NO_DEVICES_AVAILABLE) show()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        runCatching { castContext?.removeCastStateListener(listener) }
        // Listener and overlay are dropped on pause so neither outlives the visible activity.
        overlay?.remove()
        overlay = null
    }

    private fun done(): Boolean =
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

    private fun show() {
        // Both the listener and onResume call this, so several posts can be queued before an
        // overlay exists; the recheck inside the post keeps it to one.
        if (overlay != null || done()) return
        button.postDelayed({
            // Checked again after the delay: meanwhile the activity may have finished, another
            // queued post may already have shown an overlay, or the intro may have been dismissed.
            if (activity.isFinishing || activity.isDestroyed || overlay != null || done()) return@postDelayed
            // A hidden or not yet laid out button (zero width) leaves the overlay nothing to
            // anchor to, so nothing is shown; a later state change or resume tries again.
            if (button.visibility != View.VISIBLE || !button.isShown || button.width == 0) return@postDelayed
            runCatching {
                overlay = IntroductoryOverlay.Builder(activity, button)
                    .setTitleText(R.string.cast_intro_title)
                    .setButtonText(R.string.cast_intro_ok)
                    .setSingleTime()
                    .setOnOverlayDismissedListener {
                        // The done flag is written only on dismissal, so an overlay removed in
                        // onPause comes back on the next resume.
                        overlay = null
                        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_DONE, true).apply()
                    }
                    .build()
                overlay?.show()
                AppLog.i("Cast", "Uitleg bij de cast-knop getoond")
            }.onFailure {
                // Leaving overlay null after a failure lets a later state change or resume try
                // again.
                overlay = null
            }
        }, INTRO_DELAY_MS)
    }

    companion object {
        private const val KEY_DONE = "cast_intro_done"

        private const val INTRO_DELAY_MS = 900L

        /**
         * Haakt de uitleg aan de cast-knop van [activity]. Doet niets zonder knop.
         */
        fun attach(activity: AppCompatActivity, button: MediaRouteButton?) {
            button ?: return
            // The lifecycle holds the only reference to this observer.
            activity.lifecycle.addObserver(CastIntro(activity, button))
        }
    }
}
