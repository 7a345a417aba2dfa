package com.welvivel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.RemoteCastPlayer

/**
 * Eén gedeelde, lazy aangemaakte [CastPlayer] voor het proces.
 */
object CastPlayerHolder {

    private var player: CastPlayer? = null

    /** Maakt de player of geeft de bestaande. `null` als aanmaken mislukt. */
    fun get(context: Context): CastPlayer? {
        // The player field has no synchronisation; keeping get on the main thread stops two
        // threads from each building a player.
        check(Looper.myLooper() == Looper.getMainLooper()) { "CastPlayerHolder alleen op de UI-thread" }
        player?.let { return it }
        return try {
            // The application context keeps the process-wide player from holding on to an
            // activity.
            val appContext = context.applicationContext
            val remote = RemoteCastPlayer.Builder(appContext)
                .setMediaItemConverter(LiveMediaItemConverter())
                .build()
            CastPlayer.Builder(appContext)
                .setRemotePlayer(remote)
                .build()
                .also { player = it }
        } catch (t: Throwable) {
            AppLog.w("Cast", "CastPlayer aanmaken mislukt: ${t.javaClass.simpleName}: ${t.message}")
            // A failure is not cached, so the next get tries again.
            null
        }
    }

    /** De huidige player zonder 'm aan te maken. */
    fun peek(): CastPlayer? = player

    /**
     * Geeft de player vrij (op de UI-thread) als er geen cast-sessie loopt.
     */
    fun releaseWithoutSession(hasSession: Boolean) {
        if (hasSession) return
        val p = player ?: return
        // The field is cleared before release is posted, so a get in between builds a new player
        // instead of returning one about to be released.
        player = null
        Handler(Looper.getMainLooper()).post {
            runCatching { p.release() }
        }
    }
}
