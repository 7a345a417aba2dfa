package com.welvivel.app

import android.content.Context
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Houdt de **Alleen geluid**-sessie levend via een `MediaSessionService`. Zie [PlayerMediaSession]
 * voor de sessie zelf.
 *
 * De service wordt *eenmalig* gestart; draait hij al, dan koppelen we alleen de huidige sessie.
 * Mislukt het starten of koppelen, dan wordt dat gelogd zonder app-crash.
 */
class PlaybackService : MediaSessionService() {

    override fun onCreate() {
        super.onCreate()
        // Set before attaching, so a start() from now on reaches this running service instead of
        // starting another.
        instance = this
        attachCurrent()
    }

    private fun attachCurrent() {
        val session = PlayerMediaSession.current?.session
        // Outside audio-only mode nothing is attached. The isSessionAdded check keeps the same
        // session from being added twice.
        if (PlayerMediaSession.audioOnly && session != null && isSessionAdded(session).not()) {
            try {
                addSession(session)
            } catch (t: Throwable) {
                AppLog.w("Player", "Alleen geluid: sessie koppelen mislukt: ${t::class.java.simpleName}")
            }
        }
    }

    // Alleen in de Alleen-geluid-modus krijgt een controller de huidige sessie; anders `null`.
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Returning null refuses the controller's connection.
        if (!PlayerMediaSession.audioOnly) return null
        return PlayerMediaSession.current?.session
    }

    // Weggeveegd uit de recents: pauzeer alles en stop; lukt dat niet, dan alleen stoppen.
    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            pauseAllPlayersAndStopSelf()
        } catch (_: Throwable) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Only cleared if it still points here, so a newer instance is not lost.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        private var instance: PlaybackService? = null

        /**
         * Draait de service al, dan koppelen we gewoon de huidige sessie; anders starten we hem.
         */
        fun start(context: Context) {
            // attachCurrent returns Unit, so this returns whenever an instance exists. The service
            // is only started when none is running.
            instance?.attachCurrent()?.let { return }

            try {
                context.startService(Intent(context, PlaybackService::class.java))
            } catch (t: Throwable) {
                AppLog.w("Player", "Alleen geluid: service starten mislukt: ${t::class.java.simpleName}")
            }
        }

        /** Koppelt de sessie los en stopt de service als er geen sessies meer over zijn. */
        fun detach(session: MediaSession?) {
            instance?.let { service ->
                try {
                    session?.takeIf(service::isSessionAdded)?.let(service::removeSession)
                } catch (_: Throwable) {
                    // De sessie kan al losgekoppeld zijn.
                }
                // Stops only once no session remains attached.
                if (service.sessions.isEmpty()) {
                    try { service.stopSelf() } catch (_: Throwable) {}
                }
            }
        }
    }
}
