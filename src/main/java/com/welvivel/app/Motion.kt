/*
 * Small view animation helpers built on the shared SHORT and MEDIUM durations. appear fades and
 * slides a view in, disappear fades it out and then hides it, and pressable adds scale feedback on
 * touch.
 */
package com.welvivel.app

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

object Motion {
    const val SHORT = 150L
    const val MEDIUM = 250L

    /** Laat de view invaden en 8dp omhoog schuiven. */
    fun appear(v: View, delay: Long = 0L) {
        v.alpha = 0f
        // 8dp is converted to pixels, so at density 2.0 the view starts 16px lower.
        v.translationY = 8f * v.resources.displayMetrics.density
        v.visibility = View.VISIBLE
        v.animate()
            .alpha(1f).translationY(0f)
            .setStartDelay(delay)
            .setDuration(MEDIUM)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .start()
    }

    fun disappear(v: View) {
        // Views that are already invisible or gone are skipped, so no fade runs on them.
        if (v.visibility != View.VISIBLE) return
        v.animate().alpha(0f).setDuration(SHORT).withEndAction {
            v.visibility = View.GONE
            // Alpha is reset to 1 so that a later plain visibility change shows the view fully
            // opaque.
            v.alpha = 1f
        }.start()
    }

    // Schaalt licht in bij aanraken en terug bij loslaten of annuleren;
    // de aanraking zelf wordt niet afgehandeld.
    fun pressable(v: View) {
        v.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90L).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    view.animate().scaleX(1f).scaleY(1f).setDuration(160L).start()
            }
            false
        }
    }
}
