/*
 * Prepares what goes to a Cast receiver. Live .ts URLs are rewritten to HLS, the code chooses
 * between the local relay and the direct URL, and the result becomes a Media3 MediaItem for the
 * CastPlayer. play calls mediaItem and then CastKeepAliveService.start, which watches the item
 * that was loaded. The original source URL is kept both as media id and in the metadata extras.
 */
package com.welvivel.app

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import com.google.android.gms.cast.CastStatusCodes

/** Wat er naar de tv gaat: de cast-URL van een bron, HLS-herkenning en leesbare sessiefouten. */
object Cast {

    /** Een Xtream-livekanaal als `.ts` gaat als HLS (`.m3u8`) naar de tv; al het andere blijft gelijk. */
    fun castUrl(source: String): String {
        // The query is split off first, so "/live/" and ".ts" are tested on the path only.
        val path = source.substringBefore('?')
        if (!path.contains("/live/") || !path.endsWith(".ts", ignoreCase = true)) return source
        return path.dropLast(3) + ".m3u8" + source.substring(path.length)
    }

    /** Wijst de URL (zonder query) naar een HLS-playlist? */
    fun isHls(url: String): Boolean = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /** Tekst voor de gebruiker bij een mislukte cast-sessie ([CastStatusCodes]). */
    fun friendlySessionError(context: Context, error: Int): String = when (error) {
        CastStatusCodes.APPLICATION_NOT_FOUND -> context.getString(R.string.cast_error_app_not_found)
        CastStatusCodes.NETWORK_ERROR, CastStatusCodes.TIMEOUT -> context.getString(R.string.cast_error_network)
        CastStatusCodes.CANCELED, CastStatusCodes.INTERRUPTED -> context.getString(R.string.cast_error_canceled)
        else -> context.getString(R.string.cast_error_generic, error)
    }

    /**
     * Het item voor de tv: via het eigen relais (gestart als het nog niet draait), of de cast-URL
     * zelf voor live op de eigen ontvanger en wanneer er geen LAN-adres of relais is.
     */
    fun mediaItem(context: Context, source: String, title: String?, logo: String?): MediaItem {
        val direct = castUrl(source)
        // Live is judged on the rewritten URL, not on source.
        val live = CastWatchdog.isLiveUrl(direct)
        val relay = CastRelays.instance
        // The relay is started only when localIpv4 returns an address. A null address, a failed
        // start or a null expected URL all fall back to direct.
        val url = if (live && CastReceiverChoice.directLive(CastReceiverChoice.isOwn(context), source)) direct
            else localIpv4(context)?.takeIf { relay.start() }?.let { ip ->
                CastPolicy.expectedRelayUrl("http://$ip:${relay.port}", live, source, relay::register, relay::registerVod)
            } ?: direct
        // Only live items get the HLS MIME type; all others leave it null.
        return MediaItem.Builder().setUri(url).setMediaId(source)
            .setMimeType(if (live) MimeTypes.APPLICATION_M3U8 else null)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtworkUri(logo?.let(Uri::parse))
                .setExtras(Bundle().apply { putString(LiveMediaItemConverter.KEY_SOURCE, source) }).build())
            .build()
    }

    /** Speelt [source] af op de tv via [player] (de CastPlayer) en start de bewaking. */
    fun play(context: Context, player: Player, source: String, title: String?, logo: String?, startMs: Long = 0L) {
        val item = mediaItem(context, source, title, logo)
        AppLog.i("Cast", "Naar de tv: ${AppLog.hostOf(item.localConfiguration?.uri.toString())}")
        // A startMs above 0 resumes at that position; otherwise no position is passed.
        if (startMs > 0) player.setMediaItem(item, startMs) else player.setMediaItem(item)
        player.prepare()
        player.play()
        // Started after play, so the watchdog records the item the tv was just given.
        CastKeepAliveService.start(context, source, item)
    }
}
