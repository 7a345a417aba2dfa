/*
 * Converts between media3 MediaItems and Cast queue items for the Cast player. The forward
 * direction derives stream type, content type and metadata type from whether the URL is live. It
 * also stores the source URL and the media id in customData. The reverse direction reads both
 * back, so an item that travels to the receiver and returns keeps its id and its source.
 */
package com.welvivel.app

import android.os.Bundle
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage
import org.json.JSONObject
import com.google.android.gms.cast.MediaMetadata as CastMetadata

/**
 * Zet een [MediaItem] om naar een Cast-item en terug. Live (`.m3u8`) gaat als LIVE-stream;
 * de oorspronkelijke bron reist mee in de extra's ([KEY_SOURCE]) en in de customData.
 */
class LiveMediaItemConverter : MediaItemConverter {

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        // An item without a local configuration has no URL to cast, and requireNotNull throws.
        val url = requireNotNull(mediaItem.localConfiguration).uri.toString()
        val live = CastWatchdog.isLiveUrl(url)
        val source = mediaItem.mediaMetadata.extras?.getString(KEY_SOURCE)
        val meta = CastMetadata(CastPolicy.metadataTypeFor(live, source))
        mediaItem.mediaMetadata.title?.let { meta.putString(CastMetadata.KEY_TITLE, it.toString()) }
        mediaItem.mediaMetadata.artworkUri?.let { meta.addImage(WebImage(it)) }
        // The URL serves as both content id and content URL; without a source extra, the cast URL
        // itself is recorded as the source in customData.
        val info = MediaInfo.Builder(url)
            .setContentUrl(url)
            .setStreamType(CastWatchdog.streamTypeFor(live))
            .setContentType(CastWatchdog.contentTypeFor(source ?: url, live))
            .setMetadata(meta)
            .setCustomData(JSONObject().put(KEY_SOURCE, source ?: url).put(KEY_ID, mediaItem.mediaId))
            .build()
        return MediaQueueItem.Builder(info).build()
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val info = requireNotNull(mediaQueueItem.media)
        // contentUrl is preferred, with contentId as the fallback; the forward direction sets both
        // to the same URL.
        val url = info.contentUrl ?: info.contentId
        val custom = info.customData
        val meta = info.metadata
        // A missing or empty stored id falls back to the URL, so the rebuilt item always has a
        // media id; metadata fields stay null when the queue item carries no metadata.
        return MediaItem.Builder()
            .setUri(url)
            .setMediaId(custom?.optString(KEY_ID)?.takeIf { it.isNotEmpty() } ?: url)
            .setMimeType(info.contentType)
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(meta?.getString(CastMetadata.KEY_TITLE))
                .setArtworkUri(meta?.images?.firstOrNull()?.url)
                .setExtras(Bundle().apply { putString(KEY_SOURCE, custom?.optString(KEY_SOURCE) ?: url) })
                .build())
            .build()
    }

    companion object {
        /** Bron-URL van het item (niet de relay-URL). */
        const val KEY_SOURCE = "source"
        private const val KEY_ID = "id"
    }
}
