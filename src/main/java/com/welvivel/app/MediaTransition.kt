package com.welvivel.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import java.util.WeakHashMap

object MediaTransition {
    // Gedeelde posterovergang: het starten wordt uitgesteld tot de poster
    // klaar is, met een terugval na TIMEOUT_MS.
    const val EXTRA_SHARED = "media_shared_poster"
    const val POSTER = "media_poster"
    const val TIMEOUT_MS = 300L

    private val pending = WeakHashMap<Activity, Runnable>()

    fun postpone(activity: Activity): Boolean {
        // Returns false without postponing when the launch intent did not ask for the shared
        // poster.
        if (!activity.intent.getBooleanExtra(EXTRA_SHARED, false)) return false
        activity.postponeEnterTransition()
        // Voorkomt dat de overgang twee keer gestart wordt, door de
        // terugval en door ready().
        var started = false
        val fallback = Runnable {
            if (!started) {
                started = true
                activity.startPostponedEnterTransition()
            }
        }
        // After TIMEOUT_MS (300 ms) the transition starts even if ready() never arrives.
        Handler(Looper.getMainLooper()).postDelayed(fallback, TIMEOUT_MS)
        pending[activity] = fallback
        return true
    }

    // Start de uitgestelde overgang vlak voor de volgende tekenbeurt van de poster.
    fun ready(activity: Activity, view: View) {
        // Only the first ready() after postpone() acts; any other call returns at once.
        val fallback = pending.remove(activity) ?: return
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removed first so the transition is started from this listener only once.
                view.viewTreeObserver.removeOnPreDrawListener(this)
                fallback.run()
                return true
            }
        })
        // Forces a draw so onPreDraw runs even when the view has nothing pending.
        view.invalidate()
    }
}
