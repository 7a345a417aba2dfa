package com.welvivel.app

import android.view.View

/**
 * The 150 ms focus-scale animation — one helper so every Home surface scales + lifts
 * identically on focus instead of re-implementing it per adapter. On touch devices the
 * press animation of [Motion.pressable] is added as well.
 */
object HomeFx {
    /**
     * Make [view] scale and lift on focus. [scale] defaults to 1.05×.
     */
    fun card(view: View, tv: Boolean, scale: Float = 1.05f) {
        // A 6dp lift in pixels, e.g. 18px at density 3.
        val z = 6f * view.resources.displayMetrics.density
        view.setOnFocusChangeListener { v, f ->
            val s = if (f) scale else 1f
            // Losing focus animates back to 1× with no lift. A new animate() call takes over the
            // running one.
            v.animate().scaleX(s).scaleY(s).translationZ(if (f) z else 0f)
                .setDuration(Motion.SHORT).start()
        }
        if (!tv) Motion.pressable(view)
    }
}
