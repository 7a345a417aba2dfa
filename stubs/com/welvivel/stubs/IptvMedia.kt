// Stand-in for the media an IPTV panel streams (live segments and .ts streams, the film/episode bytes, 458 refusals), as routes of IptvStub.
package com.welvivel.stubs

import java.io.File

/**
 * Real media made on this machine, in [dir] (stubs/data/media): every live segment and `.ts`
 * stream is the same short MPEG-TS clip; [film] is a short MP4 that film and episode files start
 * with. [refuse] makes the next live media requests answer 458, as a panel does when it turns a
 * connection away.
 */
class IptvMedia(stub: IptvStub, dir: File) {
    private val segment = File(dir, "live.ts").readBytes()
    val film: ByteArray = File(dir, "film.mp4").readBytes()

    /** How many of the next live media requests are refused with 458. */
    @Volatile var refuse = 0

    init {
        stub.route("/live/") { r ->
            if (!r.path.endsWith(".ts")) null
            else synchronized(this) {
                if (refuse > 0) { refuse--; IptvStub.Response(458, "text/plain", "refused".toByteArray()) }
                else IptvStub.Response(200, "video/mp2t", segment)
            }
        }
    }
}
