package com.welvivel.app

import android.os.Build
import android.view.View

/**
 * Semantic helpers for the app's haptic feedback.
 */
object Haptics {
    /** `1` = `VIRTUAL_KEY`. */
    fun tap(v: View?) {
        // A null view makes each helper a no-op.
        v?.performHapticFeedback(1)
    }

    /** `16` = `CONFIRM` (API 30+), otherwise `VIRTUAL_KEY`. */
    fun confirm(v: View?) {
        // The SDK check keeps the API 30 constants off older devices.
        v?.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) 16 else 1)
    }

    /** `17` = `REJECT` (API 30+), otherwise `LONG_PRESS`. */
    fun reject(v: View?) {
        v?.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) 17 else 0)
    }

    /** `0` = `LONG_PRESS`. */
    fun longPress(v: View?) {
        v?.performHapticFeedback(0)
    }

    /** `4` = `CLOCK_TICK`. */
    fun tick(v: View?) {
        v?.performHapticFeedback(4)
    }
}
