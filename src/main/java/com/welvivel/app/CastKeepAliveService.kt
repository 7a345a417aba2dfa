package com.welvivel.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Houdt het casten levend (cast-pad). Hier staat alleen wat de speler en de cast-melding
 * lezen: de gecaste bron en de slaaptimer van de tv.
 */
class CastKeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** De oorspronkelijke bron-URL die nu gecast wordt (geen relais-URL). */
        @Volatile var currentSource: String? = null

        /** Eindtijd van de tv-slaaptimer (epoch ms); 0 = geen. */
        @Volatile var sleepEndsAt: Long = 0L

        fun setSleepTimer(context: Context, minutes: Int) {
            sleepEndsAt = if (minutes > 0) SleepTimerLogic.endsAt(System.currentTimeMillis(), minutes) else 0L
        }
    }
}
