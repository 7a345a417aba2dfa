package com.welvivel.app

/** Welke `Range` de proxy naar de provider doorstuurt. */
object VodRoute {

    /**
     * Een expliciete `Range` voor de provider. Zonder bruikbare `Range` wordt het
     * ‘bytes=0-’.
     */
    fun explicitRange(range: String?, totalSize: Long): String {
        val r = range?.trim()
        // A missing value, or one not starting with 'bytes=', asks for the whole resource from 0.
        if (r.isNullOrEmpty() || !r.startsWith("bytes=", ignoreCase = true)) return "bytes=0-"
        // Een suffix-range (‘bytes=-1000’, de laatste duizend bytes) wordt bij bekende
        // totale grootte omgezet naar een expliciete begin-eind-range.
        val suffix = Regex("^bytes=-(\\d+)", RegexOption.IGNORE_CASE).find(r)
        if (suffix != null && totalSize > 0) {
            val length = suffix.groupValues[1].toLongOrNull()
            if (length != null) {
                // A suffix longer than the file clamps to 0. With bytes=-1000, a 500-byte file
                // gives 'bytes=0-499' and a 5000-byte file gives 'bytes=4000-4999'.
                val start = (totalSize - length).coerceAtLeast(0)
                return "bytes=$start-${totalSize - 1}"
            }
        }
        // With an unknown size (0 or less), a suffix range is forwarded unchanged.
        return r
    }

    /** ‘bytes=-1000’: alleen de laatste bytes. */
    fun isSuffixRange(range: String?): Boolean =
        range?.trim()?.startsWith("bytes=-", ignoreCase = true) == true

    /**
     * De totale grootte uit de `Content-Range` van een partieel antwoord
     * (‘bytes 0-0/1889960731’ → 1889960731), of `null` bij ‘*’ of onleesbaar.
     */
    fun totalFromContentRange(header: String?): Long? {
        if (header.isNullOrBlank()) return null
        // Without a slash, the whole header remains, fails toLongOrNull and gives null.
        val total = header.substringAfterLast('/').trim()
        if (total.isEmpty() || total == "*") return null
        return total.toLongOrNull()
    }
}
