/*
 * Maps the app's feedback meanings (tap, confirm, reject, long press, tick) onto View haptic
 * constants. Each helper does nothing when the view is null, and confirm and reject use older
 * constants below API 30.
 */
package com.welvivel.app

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Semantic helpers for the app's haptic feedback.
 */
object Haptics {
    /** `VIRTUAL_KEY`. */
    fun tap(v: View?) {
        v?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** `CONFIRM` (API 30+), otherwise `VIRTUAL_KEY`. */
    fun confirm(v: View?) {
        // CONFIRM and REJECT exist only from API 30, so older devices get the fallback constant.
        v?.performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /** `REJECT` (API 30+), otherwise `LONG_PRESS`. */
    fun reject(v: View?) {
        v?.performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS)
    }

    /** `LONG_PRESS`. */
    fun longPress(v: View?) {
        v?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    /** `CLOCK_TICK`. */
    fun tick(v: View?) {
        v?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
