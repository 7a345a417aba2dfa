package com.welvivel.app

/**
 * Pure logica voor het bewaken van een Cast-stream: live of niet, welk
 * contenttype, en of een stream via de relay bevroren lijkt.
 */
object CastWatchdog {

  // Cast MediaStatus-spelerstatussen.
  const val STATE_IDLE = 1
  const val STATE_PLAYING = 2
  const val STATE_PAUSED = 3
  const val STATE_BUFFERING = 4
  const val STATE_LOADING = 5

  // Cast MediaInfo-streamtypes.
  const val STREAM_TYPE_BUFFERED = 1
  const val STREAM_TYPE_LIVE = 2

  const val RELAY_SILENT_MS = 45_000L        // zo lang geen verkeer door de relay = stil
  const val FRESH_LOAD_GRACE_MS = 60_000L    // na een load eerst niets concluderen
  const val FREEZE_MIN_INTERVAL_MS = 60_000L

  /**
   * The match covers the whole URL, including the query string.
   */
  fun isLiveUrl(url: String): Boolean = url.contains(".m3u8", ignoreCase = true)

  /** Vergelijkt zonder querystring; zonder contentId geven we het voordeel van de twijfel. */
  fun isOurStream(contentId: String?, ours: String?): Boolean {
    if (ours.isNullOrEmpty()) return false
    // ours is checked first, so a missing ours means false even when contentId is empty.
    if (contentId.isNullOrEmpty()) return true
    // Differing tokens are ignored, so "a.m3u8?t=1" and "a.m3u8?t=2" count as the same stream.
    return contentId.substringBefore('?') == ours.substringBefore('?')
  }

  fun contentTypeFor(url: String, live: Boolean): String {
    if (live) return "application/x-mpegURL"
    val lower = url.lowercase()
    return when {
      // The first match wins over the whole URL, so "x.mp4?f=.mkv" gets video/x-matroska.
      lower.contains(".mkv") -> "video/x-matroska"
      lower.contains(".mp4") -> "video/mp4"
      lower.contains(".avi") -> "video/x-msvideo"
      lower.contains(".mov") -> "video/quicktime"
      lower.contains(".webm") -> "video/webm"
      else -> "video/*"
    }
  }

  /**
   * Bevroren: de relay is in gebruik, de speler meldt afspelen of bufferen,
   * de load is niet vers meer, en de relay is onbekend lang of te lang stil.
   */
  fun looksFrozen(playerState: Int, relayInUse: Boolean, relaySilentMs: Long, msSinceLoad: Long): Boolean {
    if (!relayInUse) return false
    // Paused, idle and loading states never count as frozen.
    if (playerState != STATE_PLAYING && playerState != STATE_BUFFERING) return false
    if (msSinceLoad < FRESH_LOAD_GRACE_MS) return false
    // A negative value means the silence is unknown and counts as frozen. With 50 000 ms silent
    // and 70 000 ms since load, the stream is frozen.
    return relaySilentMs < 0L || relaySilentMs >= RELAY_SILENT_MS
  }

  fun streamTypeFor(live: Boolean): Int = if (live) STREAM_TYPE_LIVE else STREAM_TYPE_BUFFERED
}
