package com.welvivel.app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View

/**
 * Bepaalt of dit apparaat een tv is, zodat de castknop daar verborgen kan worden.
 */
object TvMode {

    // `null` betekent: nog niet gekeken.
    @Volatile
    private var cached: Boolean? = null

    /** Draait [context] op een tv? De uitkomst wordt gecacht. */
    fun isTv(context: Context): Boolean {
        // The first answer holds for the rest of the process, and later contexts are not looked
        // at.
        cached?.let { return it }
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // A failing feature query counts as "no leanback".
        val heeftleanback = runCatching {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }.getOrDefault(false)
        // Without a UiModeManager the mode type is undefined, so only leanback decides.
        return isTv(manager?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED, heeftleanback).also { cached = it }
    }

    /**
     * Verbergt de gegeven knoppen als dit apparaat een tv is en geeft terug of dat zo is.
     */
    fun hideCastButton(context: Context, vararg buttons: View?): Boolean {
        if (!isTv(context)) return false
        for (button in buttons) {
            // Null entries are skipped, so callers can pass buttons that may be absent.
            if (button != null) button.visibility = View.GONE
        }
        return true
    }

    /** Tv-modus of leanback-ondersteuning maakt het apparaat een tv. */
    fun isTv(modeType: Int, hasLeanback: Boolean): Boolean =
        modeType == Configuration.UI_MODE_TYPE_TELEVISION || hasLeanback
}
