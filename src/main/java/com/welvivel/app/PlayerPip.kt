package com.welvivel.app

import java.lang.ref.WeakReference

/** Houdt de actieve player-activity bij voor de kleine weergave (PiP). */
object PlayerPip {
    // Geregistreerde player-activity, zwak vastgehouden.
    private var actief: WeakReference<PlayerActivity>? = null

    fun registreer(activity: PlayerActivity) { actief = WeakReference(activity) }
    fun afmelden(activity: PlayerActivity) {
        // Only the registered activity clears itself; a stale one leaves a newer registration
        // intact.
        if (actief?.get() === activity) actief = null
    }

    /** Sluit de kleine weergave als de activity erin staat. */
    fun sluit() {
        val act = actief?.get() ?: return
        if (act.isInPictureInPictureMode) {
            try {
                act.afsluitenVanuitPip()
            } catch (e: Throwable) {
                // Logged, not rethrown, so the caller always continues.
                AppLog.w("UI", "Kleine weergave sluiten mislukt: ${e.javaClass.simpleName}")
            }
        }
    }
}
