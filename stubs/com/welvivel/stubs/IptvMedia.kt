// Stand-in for the media an IPTV panel streams (live segments and .ts streams, film and episode files, 458 refusals), as routes of IptvStub.
package com.welvivel.stubs

import java.io.File

/**
 * Media for the stream URLs [IptvStub] accepts: every live segment and `.ts` stream is the same
 * short MPEG-TS clip, films and episodes are a short MP4 or MKV, served from [dir] (stubs/data/media).
 * [refuse] makes the next media requests answer 458, as a panel does when it turns a connection away.
 */
class IptvMedia(stub: IptvStub, dir: File) {
    private val files = listOf("ts", "mp4", "mkv").associateWith { File(dir, if (it == "ts") "live.ts" else "film.$it").readBytes() }

    /** How many of the next media requests are refused with 458. */
    @Volatile var refuse = 0

    init {
        for (prefix in listOf("/live/", "/movie/", "/series/")) stub.route(prefix, ::serve)
    }

    private fun serve(r: IptvStub.Request): IptvStub.Response? {
        val body = files[r.path.substringAfterLast('.')] ?: return null
        synchronized(this) { if (refuse > 0) { refuse--; return IptvStub.Response(458, "text/plain", "refused".toByteArray()) } }
        val type = when (r.path.substringAfterLast('.')) { "ts" -> "video/mp2t"; "mkv" -> "video/x-matroska"; else -> "video/mp4" }
        return IptvStub.Response(200, type, body)
    }
}
