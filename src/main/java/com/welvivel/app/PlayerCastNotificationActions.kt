package com.welvivel.app

import android.content.Context
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationAction
import com.google.android.gms.cast.framework.media.NotificationActionsProvider

/**
 * De knoppen van de cast-melding:
 *
 *   • live (of geen bron)  →  Afspelen/Pauze + Stop casten
 *   • film / aflevering    →  Terugspoelen / Afspelen/Pauze / Vooruitspoelen + Stop casten
 */
class PlayerCastNotificationActions(context: Context) : NotificationActionsProvider(context) {

    /** Spoelknoppen alleen bij een film of aflevering. */
    private fun isFilm(): Boolean {
        // Without a current source, this is not a film, so no seek buttons.
        val k = CastKeepAliveService.currentSource?.let { StreamKey.kindOf(it) }
        return k == MediaKind.MOVIE || k == MediaKind.EPISODE
    }

    /** Speelt (of buffert) de sessie nu? Bepaalt welke afspeelknop we tonen. */
    private fun isPlaying(): Boolean = try {
        // With no session, no media client or an error, this counts as playing, so the pause icon
        // is shown.
        CastContext.getSharedInstance(applicationContext)
            .sessionManager.currentCastSession?.remoteMediaClient
            ?.let { it.isPlaying || it.isBuffering } ?: true
    } catch (_: Throwable) { true }

    private fun action(action: String, icon: Int, desc: Int): NotificationAction =
        NotificationAction.Builder()
            .setAction(action)
            .setIconResId(icon)
            .setContentDescription(applicationContext.getString(desc))
            .build()

    private fun toggle(): NotificationAction = action(
        MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
        if (isPlaying()) R.drawable.ic_player_pause else R.drawable.ic_player_play,
        R.string.cast_notif_play_pause)

    private fun stop(): NotificationAction = action(
        MediaIntentReceiver.ACTION_STOP_CASTING,
        R.drawable.ic_player_close,
        R.string.cast_notif_stop_casting)

    /**
     * The order matters. Film gives indices 0 = rewind, 1 = toggle, 2 = forward, 3 = stop.
     * Otherwise 0 = toggle, 1 = stop.
     */
    override fun getNotificationActions(): List<NotificationAction> = try {
        if (isFilm()) listOf(
            action(MediaIntentReceiver.ACTION_REWIND,
                R.drawable.player_ic_seek_back, R.string.cast_notif_rewind30),
            toggle(),
            action(MediaIntentReceiver.ACTION_FORWARD,
                R.drawable.player_ic_seek_forward, R.string.cast_notif_forward30),
            stop())
        else listOf(toggle(), stop())
    } catch (_: Throwable) {
        // Terugval: nooit crashen in de melding.
        listOf(toggle(), stop())
    }

    /** In het compacte (ingeklapte) meldingsbeeld: bij films ook de spoelknoppen. */
    override fun getCompactViewActionIndices(): IntArray = try {
        // These indices point into the list from getNotificationActions, so they must change with
        // its order. Film shows rewind, toggle and forward. Live shows toggle and stop.
        if (isFilm()) intArrayOf(0, 1, 2) else intArrayOf(0, 1)
    } catch (_: Throwable) { intArrayOf(0, 1) }

    companion object {
        /** Spronggrootte voor vooruit- en terugspoelen. */
        const val SKIP_STEP_MS = 30_000L
    }
}
