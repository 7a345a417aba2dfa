package com.welvivel.app

/** Stabiele identiteit van een *medium* (kanaal/film/aflevering) in plaats van de
 *  stream-URL zelf. Is er geen stream-id, dan wordt de URL zonder inloggegevens
 *  gebruikt. */
object StreamKey {
    /**
     * Group 1 is the "/live/", "/movie/" or "/series/" segment. Groups 2 and 3 are the two path
     * segments after it, each closed by '/'.
     */
    private val CREDS = Regex("(/(?:live|movie|series)/)([^/]+)/([^/]+)/")

    /** Type medium uit het Xtream-URL-pad. */
    fun kindOf(url: String): MediaKind = when {
        // The first hit wins: "/live/" is tested before "/movie/", and "/movie/" before
        // "/series/".
        url.contains("/live/") -> MediaKind.LIVE
        url.contains("/movie/") -> MediaKind.MOVIE
        url.contains("/series/") -> MediaKind.EPISODE
        else -> MediaKind.OTHER
    }

    /** Sleutel op type en stream-id, anders de URL zonder inloggegevens. */
    fun of(url: String): String {
        val id = Epg.streamId(url)
        return when (kindOf(url)) {
            MediaKind.LIVE -> if (id != null) "live:$id" else "url:" + stripCreds(url)
            MediaKind.MOVIE -> if (id != null) "movie:$id" else "url:" + stripCreds(url)
            MediaKind.EPISODE -> if (id != null) "episode:$id" else "url:" + stripCreds(url)
            MediaKind.OTHER -> "url:" + stripCreds(url)
        }
    }

    fun series(seriesId: String): String = "series:$seriesId"

    fun stripCreds(url: String): String = CREDS.replace(url, "$1")

    /**
     * Zet base, `user` en `pass` uit [creds] terug in een URL met een
     * `/live|movie|series/`-pad. Geeft [url] ongewijzigd terug als [creds] null is
     * of het pad niet past.
     */
    fun withCredentials(url: String, creds: Xtream.Credentials?): String {
        creds ?: return url
        val m = CREDS.find(url) ?: return url
        // rest is everything after the match. Anything before the match, host included, is
        // replaced by creds.base.
        val rest = url.substring(m.range.last + 1)
        // trimEnd prevents a double slash, because group 1 already starts with '/'.
        return "${creds.base.trimEnd('/')}${m.groupValues[1]}${creds.user}/${creds.pass}/$rest"
    }
}
