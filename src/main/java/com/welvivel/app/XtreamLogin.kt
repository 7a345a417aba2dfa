package com.welvivel.app

import java.net.URLEncoder
import java.util.Locale

/**
 * Xtream login form.
 *
 * The M3U link is built from the form fields: build(server,user,pass)
 * = normalize(server)/get.php?username=U&password=P&type=m3u_plus&output=ts
 * A ready-made link is also accepted in the "Server" field; everything is built from here.
 */
object XtreamLogin {

    private val schemeRegex = Regex("^(?i)(https?)://")
    private val otherSchemeRegex = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
    private val label = "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"
    private val serverRegex = Regex("^https?://($label(?:\\.$label)*)(?::(\\d+))?$")

    /**
     * Normalization of the server address:
     *  - no scheme → add http://
     *  - cut off tails (/…, ?…, #…) and username:password@
     *  - scheme and host in lower case.
     * Another scheme (otherSchemeRegex) → the whole string in lower case.
     */
    fun normalizeServer(input: String): String {
        var s = PlaylistCheck.normalize(input)
        s = s.replace(Regex("\\s+"), "")
        if (s.isEmpty()) return ""

        val m = schemeRegex.find(s)
        // not an http(s) scheme: return the string as is (in lower case)
        if (m == null && otherSchemeRegex.containsMatchIn(s)) return s.lowercase()

        val scheme = m?.groupValues?.get(1)?.lowercase() ?: "http"
        var rest = m?.let { s.substring(it.range.last + 1) } ?: s.removePrefix("//")
        // tails: cut off the path, query, fragment and login-password
        rest = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        rest = rest.substringAfterLast('@')
        rest = rest.trimEnd('.', ':')
        if (rest.isEmpty()) return ""

        return "$scheme://${rest.lowercase()}"
    }

    /** The server looks valid: it matches serverRegex, with an optional port 1..65535. */
    fun isValidServer(normalized: String): Boolean {
        val m = serverRegex.find(normalized) ?: return false
        val port = m.groupValues[2]
        if (port.isEmpty()) return true
        val n = port.toIntOrNull() ?: return false
        return n in 1..65535
    }

    /** Field errors — in display order. An empty list = OK to connect. */
    fun validate(server: String, user: String, pass: String): List<Problem> {
        val out = ArrayList<Problem>(4)
        val n = normalizeServer(server)
        if (n.isEmpty()) out += Problem.SERVER_EMPTY
        else if (!isValidServer(n)) out += Problem.SERVER_INVALID
        if (user.trim().isEmpty()) out += Problem.USER_EMPTY
        if (pass.trim().isEmpty()) out += Problem.PASS_EMPTY
        return out
    }

    fun build(server: String, user: String, pass: String): String =
        normalizeServer(server) + "/get.php" +
            "?username=" + enc(user.trim()) +
            "&password=" + enc(pass.trim()) +
            "&type=m3u_plus&output=ts"

    /**
     * Parses a saved URL as an Xtream link.
     * null — the link was not recognized as Xtream.
     */
    fun parse(url: String?): Login? {
        if (url.isNullOrBlank()) return null
        var u = PlaylistCheck.normalize(url)
        if (!schemeRegex.containsMatchIn(u)) {
            if (otherSchemeRegex.containsMatchIn(u)) return null
            u = "http://" + u.removePrefix("//")
        }
        val x = Xtream.detect(u) ?: return null
        val n = normalizeServer(x.base)
        if (!isValidServer(n)) return null
        return Login(n, x.user, x.pass)
    }

    /**
     * What to save from the form result. If the resulting triple
     * (normalized server, user, pass) matches the parse of the old link —
     * return the old link via PlaylistCheck.normalize, otherwise build it anew.
     */
    fun urlToSave(old: String?, server: String, user: String, pass: String): String {
        val newLogin = Login(normalizeServer(server), user.trim(), pass.trim())
        val oldLogin = parse(old)
        if (oldLogin != null && oldLogin == newLogin && !old.isNullOrBlank()) {
            return PlaylistCheck.normalize(old)
        }
        return build(server, user, pass)
    }

    /** What was recognized in the clipboard. */
    enum class ClipKind { XTREAM, LINK, SERVER, NONE }

    data class Clip(
        val kind: ClipKind,
        val login: Login? = null,   // XTREAM (server already normalized)
        val link: String? = null,   // LINK / XTREAM → normalized link
        val server: String? = null, // SERVER (normalized)
    )

    // first url in the clipboard: up to a space/quote/angle bracket
    private val urlInText = Regex("(?i)https?://[^\\s\"'<>]+")

    /**
     * Reads the clipboard as Xtream / a playlist link / just a server.
     * Unrecognized text — NONE.
     * "link" always holds an already normalized URL.
     */
    fun recognize(text: String?): Clip {
        if (text.isNullOrBlank()) return Clip(ClipKind.NONE)
        val t = PlaylistCheck.normalize(text)
        val u = urlInText.find(t)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']')
        val raw = u ?: run {
            val c = t.trim()
            if (c.isEmpty() || c.contains(Regex("\\s"))) return Clip(ClipKind.NONE)
            c
        }
        // a clipboard that is too long is not parsed further
        if (raw.length > 2000) return Clip(ClipKind.NONE)
        val withScheme = schemeRegex.containsMatchIn(raw)
        val normalized = PlaylistCheck.normalize(if (withScheme) raw else "http://" + raw.removePrefix("//"))
        val xt = parse(raw)
        if (xt != null) return Clip(ClipKind.XTREAM, login = xt, link = normalized)
        val path = raw.replace(schemeRegex, "").substringAfter('/', "")
            .substringBefore('?').substringBefore('#').trimEnd('/').lowercase()
        val apiTail = path == "get.php" || path == "player_api.php"
        if (path.isNotEmpty() && !apiTail) {
            // link with a path: accepted only with an http(s):// scheme and after the format check
            if (!withScheme) return Clip(ClipKind.NONE)
            if (PlaylistCheck.formatProblem(normalized) != null) return Clip(ClipKind.NONE)
            return Clip(ClipKind.LINK, link = normalized)
        }
        // no tail — this is a server/host
        val server = normalizeServer(raw)
        val host = server.substringAfter("://").substringBefore(':')
        if (isValidServer(server) &&
            (withScheme || '.' in host || ':' in server.substringAfter("://"))) {
            return Clip(ClipKind.SERVER, server = server)
        }
        return Clip(ClipKind.NONE)
    }

    private fun enc(v: String): String =
        runCatching { URLEncoder.encode(v, "UTF-8") }.getOrDefault(v)

    data class Login(val server: String, val user: String, val pass: String)

    enum class Problem { SERVER_EMPTY, SERVER_INVALID, USER_EMPTY, PASS_EMPTY }
}
