/*
 * Builds one Media3 MediaSession on top of an ExoPlayer wrapped in a forwarding player, so that
 * controllers act on the wrapper rather than the player itself. While isLive and canZap both
 * return true, next/previous commands call onZap with 1 or -1 instead of seeking. Live playback
 * also refuses speed changes. The lambdas are re-read on every call, so the behaviour follows the
 * current playback state. Building the session stores this instance in current, and release clears
 * current only if it still points here.
 */
package com.welvivel.app

import android.app.PendingIntent
import android.content.Context
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

/**
 * Eén MediaSession voor het videoscherm. De sessie bedient de ExoPlayer via
 * een doorstuurspeler die bij live-tv vooruit/terug omzet in kanaalzappen.
 */
class PlayerMediaSession(
    context: Context,
    exo: ExoPlayer,
    private val isLive: () -> Boolean,
    private val canZap: () -> Boolean,
    private val onZap: (Int) -> Unit,
    sessionActivity: PendingIntent?,
) {
    private val forwarding = PlayerForwarding(exo)
    /**
     * The id includes this instance's identity hash so each session gets its own id; the trailing
     * also runs after build and publishes this object as current.
     */
    val session: MediaSession = MediaSession
        .Builder(context.applicationContext, forwarding)
        .setId("mptv-player-${System.identityHashCode(this)}")
        .also { builder ->
            sessionActivity?.let { builder.setSessionActivity(it) }
        }
        .build()
        .also { current = this }

    fun release() {
        // The identity check keeps the release of an older session from clearing a newer one.
        if (current === this) current = null
        PlaybackService.detach(session)
        // Any exception thrown by release is swallowed.
        runCatching { session.release() }
    }

    /** Zapmodus: bij live-tv met zapmogelijkheid geeft vooruit/terug het volgende/vorige kanaal. */
    private inner class PlayerForwarding(player: ExoPlayer) : ForwardingPlayer(player) {
        private fun zapMode() = isLive() && canZap()

        override fun getAvailableCommands(): Player.Commands {
            val builder = super.getAvailableCommands().buildUpon()
            // Live: geen snelheidsaanpassing, ook niet via media-commando's.
            if (isLive()) builder.remove(Player.COMMAND_SET_SPEED_AND_PITCH)
            // These commands are added even when the playlist has no other items, so controllers
            // offer next/previous for zapping.
            if (zapMode()) builder.add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            return builder.build()
        }

        /**
         * Goes through the overridden getAvailableCommands, so single-command checks agree with
         * the adjusted set.
         */
        override fun isCommandAvailable(command: Int) = command in availableCommands

        override fun hasNextMediaItem() = zapMode() || super.hasNextMediaItem()
        override fun hasPreviousMediaItem() = zapMode() || super.hasPreviousMediaItem()
        /**
         * In zap mode, forward maps to onZap(1) and back to onZap(-1); otherwise the normal seek
         * runs.
         */
        override fun seekToNext() { if (zapMode()) onZap(1) else super.seekToNext() }
        override fun seekToPrevious() { if (zapMode()) onZap(-1) else super.seekToPrevious() }
        override fun seekToNextMediaItem() { if (zapMode()) onZap(1) else super.seekToNextMediaItem() }
        override fun seekToPreviousMediaItem() { if (zapMode()) onZap(-1) else super.seekToPreviousMediaItem() }

        // Live-zenders: geen snelheidscorrecties via media-commando's.
        override fun setPlaybackSpeed(playbackSpeed: Float) {
            if (!isLive()) super.setPlaybackSpeed(playbackSpeed)
        }
    }

    companion object {
        /** De laatst aangemaakte sessie die nog niet is vrijgegeven. */
        @Volatile var current: PlayerMediaSession? = null
            private set

        @Volatile var audioOnly: Boolean = false
    }
}
