package com.welvivel.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * "Controleer" a playlist URL on demand. Given ONLY the URL text, it verifies whether a playlist
 * actually works and reports WHY, and for an Xtream account also when the provider's own
 * subscription expires.
 *
 * Everything except the one fetch helper [fetchText] is pure, so [normalize], [formatProblem],
 * [isRealChange], [classifyXtreamAuth], [classifyM3uHead], [classifyHttpCode], [classifyError] and
 * [parseAccount] need no network. [run] and [accountTekst] compose them through one read-only GET.
 *
 * Uses [Xtream.detect] to tell whether a URL is an Xtream API URL at all (and its base/user/pass).
 */
object PlaylistCheck {

  enum class Outcome {
    OK,           // keten klopt, hij werkt
    EMPTY,        // geen URL opgegeven
    NOT_HTTP,     // geen geldige http/https-URL
    BAD_LOGIN,    // HTTP 401/403 of user_info zonder auth — gebruikersnaam/wachtwoord kloppen niet
    EXPIRED,      // user_info.exp_date ligt in het verleden of status is "expired"
    INACTIVE,     // user_info.auth=1 maar status is niet leeg en niet "active"
    UNREACHABLE,  // HTTP 5xx of een I/O-fout
    NO_INTERNET,  // geen netwerk bereikbaar
    NOT_PLAYLIST, // HTTP 404/410 of response is wel iets, maar geen herkenbare M3U (bv. een HTML-foutpagina)
    UNEXPECTED,   // andere weigering/fout
  }

  /**
   * [expiresAtSec] is the provider's own `exp_date` (unix seconds) for an Xtream account; null means
   * it is not known. [xtream] tells whether the URL was checked as an Xtream account.
   */
  data class Result(val outcome: Outcome, val expiresAtSec: Long? = null, val xtream: Boolean = false)

  /** What an Xtream `player_api.php` (no `action`) authentication returned, already read. */
  data class AccountInfo(val status: String?, val activeCons: Int?, val maxCons: Int?) {
    /** The Dutch line for a glance, missing fields degrading gracefully (never "null"). */
    fun tekst(): String {
      val s = status?.takeIf { it.isNotBlank() } ?: "?"
      val verbindingen = if (activeCons != null && maxCons != null) "$activeCons/$maxCons verbindingen" else "verbindingen onbekend"
      return "status $s · $verbindingen"
    }
  }

  // --- normalize (trim, tolerate quotes/angle-brackets, case-insensitive scheme) -----------------

  /**
   * Forgiving cleanup of what a human types: outer whitespace, newlines/tabs, quotes (`"…"` / `'…'`)
   * and angle brackets (`<…>`) around the whole value. The scheme is lowercased so `HTTPS://…`
   * classifies and checks identically to `https://…`; the rest of the URL (host, path, query) is
   * left untouched.
   */
  fun normalize(input: String): String {
    var s = input.trim()
    // Peel matched wrapping pairs, one layer at a time.
    while (s.length >= 2) {
      val pair = (s.first() == '"' && s.last() == '"') ||
          (s.first() == '\'' && s.last() == '\'') ||
          (s.first() == '<' && s.last() == '>')
      if (!pair) break
      s = s.substring(1, s.length - 1).trim()
    }
    // Removed anywhere, not just at the ends, so a URL broken over several lines is joined.
    s = s.replace(Regex("[\\r\\n\\t]"), "")
    Regex("^(?i)(https?)://").find(s)?.let {
      s = it.groupValues[1].lowercase() + "://" + s.substring(it.range.last + 1)
    }
    return s
  }

  // --- formatProblem (pure) ----------------------------------------------------------------------

  /**
   * What is wrong with [url] before going to the network at all: an empty field, or not an http(s)
   * URL with a usable host. Null when the format is fine.
   */
  fun formatProblem(url: String): Outcome? {
    if (url.isEmpty()) return Outcome.EMPTY
    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
      return Outcome.NOT_HTTP
    }
    val host = url.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
    if (host.isBlank() || ' ' in host) return Outcome.NOT_HTTP
    return null
  }

  // --- isRealChange (pure) -----------------------------------------------------------------------

  /** False only when the new value is no real change (saving the exact same URL again). */
  fun isRealChange(old: String?, new: String): Boolean = normalize(old ?: "") != normalize(new)

  // --- classify* (pure) --------------------------------------------------------------------------

  /**
   * `player_api.php` (no `action`) body → verdict. An empty body, `[]`, `{}` or `null` on this
   * endpoint is taken as an auth failure ([Outcome.BAD_LOGIN]); a body that isn't JSON at all is
   * [Outcome.UNEXPECTED]. A JSON object WITHOUT `user_info` but with `server_info` (it answered,
   * it just rejected the login) is ALSO [Outcome.BAD_LOGIN]; anything not even recognizable is
   * [Outcome.UNEXPECTED] rather than a guess.
   *
   * `auth: 1` wins over a currently-empty `status` (providers differ; the account works either way)
   * but `exp_date` in the past wins over both, since an expired account's `auth` can still read 1.
   */
  fun classifyXtreamAuth(body: String, nowSec: Long): Result {
    val trimmed = body.trim()
    // These are caught before parsing because "[]" and "null" fail JSONObject and "{}" has neither
    // key, which would all land in UNEXPECTED instead of BAD_LOGIN.
    if (trimmed.isEmpty() || trimmed == "[]" || trimmed == "{}" || trimmed == "null") {
      return Result(Outcome.BAD_LOGIN, xtream = true)
    }
    // Any Throwable from parsing maps to UNEXPECTED.
    val json = try { JSONObject(trimmed) } catch (_: Throwable) {
      return Result(Outcome.UNEXPECTED, xtream = true)
    }
    val ui = json.optJSONObject("user_info")
    if (ui == null) {
      val outcome = if (json.has("server_info")) Outcome.BAD_LOGIN else Outcome.UNEXPECTED
      return Result(outcome, xtream = true)
    }
    // optString gives "" for a missing status, and an empty status with auth set ends as OK below.
    val status = ui.optString("status").trim().lowercase()
    val expiresAt = parseEpoch(ui.opt("exp_date"))
    val auth = isTrue(ui.opt("auth"))
    // Expiry is judged before auth, because an expired account can still report auth 1. Only
    // 1..nowSec-1 counts: with nowSec 1000, exp_date 999 is expired, 1000 is not, and 0 or
    // negative never is.
    if (status == "expired" || (expiresAt != null && expiresAt in 1..(nowSec - 1))) {
      return Result(Outcome.EXPIRED, expiresAtSec = expiresAt, xtream = true)
    }
    if (!auth) return Result(Outcome.BAD_LOGIN, xtream = true)
    // A non-positive exp_date is reported as unknown (null), never as an expiry time.
    if (status.isNotEmpty() && status != "active") return Result(Outcome.INACTIVE, expiresAt?.takeIf { it > 0 }, xtream = true)
    return Result(Outcome.OK, expiresAtSec = expiresAt?.takeIf { it > 0 }, xtream = true)
  }

  /**
   * Non-Xtream (plain M3U) URL: a 200 is not enough — the response must actually look like a
   * playlist (`#EXTM3U` at the start or an `#EXTINF` line), not e.g. an HTML login/error page.
   * Never reports an expiry.
   */
  fun classifyM3uHead(head: String): Result {
    // A leading byte order mark or blank lines before #EXTM3U still count as a playlist.
    val s = head.trimStart('\ufeff', ' ', '\r', '\n', '\t')
    val ok = s.startsWith("#EXTM3U", ignoreCase = true) || s.contains("#EXTINF", ignoreCase = true)
    return Result(if (ok) Outcome.OK else Outcome.NOT_PLAYLIST)
  }

  /** A 404/410 means the list is gone, 401/403 bad credentials, 5xx an unreachable provider. */
  fun classifyHttpCode(code: Int): Outcome = when (code) {
    401, 403 -> Outcome.BAD_LOGIN
    404, 410 -> Outcome.NOT_PLAYLIST
    in 500..599 -> Outcome.UNREACHABLE
    else -> Outcome.UNEXPECTED
  }

  /**
   * Thrown-exception path. No internet connection gets its own bucket. Otherwise an exception that
   * carries an `HTTP <code>` message (this file's own [fetchText] formats non-2xx as "HTTP $code")
   * is classified like a direct status code; any other [IOException] is [Outcome.UNREACHABLE] and
   * everything else [Outcome.UNEXPECTED].
   */
  fun classifyError(t: Throwable, online: Boolean): Outcome {
    // Being offline outranks any message the exception carries.
    if (!online) return Outcome.NO_INTERNET
    // fetchText throws "HTTP $code" both as IOException (redirect without Location) and as
    // IllegalStateException (non-2xx), so the code is read first: "HTTP 503" becomes UNREACHABLE
    // whatever the exception type.
    val code = Regex("^HTTP (\\d{3})").find(t.message ?: "")?.groupValues?.get(1)?.toIntOrNull()
    if (code != null) return classifyHttpCode(code)
    return if (t is IOException) Outcome.UNREACHABLE else Outcome.UNEXPECTED
  }

  /** `user_info` fields → a printable account summary, or null when the JSON isn't an account answer. */
  fun parseAccount(body: String): AccountInfo? {
    val json = try { JSONObject(body.trim()) } catch (_: Throwable) { return null }
    val ui = json.optJSONObject("user_info") ?: return null
    val status = ui.optString("status").trim().takeIf { it.isNotEmpty() }
    return AccountInfo(status, intOf(ui.opt("active_cons")), intOf(ui.opt("max_connections")))
  }

  /**
   * Numeric strings such as "2" are parsed; JSONObject.NULL and other text become null.
   */
  private fun intOf(value: Any?): Int? = when (value) {
    is Number -> value.toInt()
    null -> null
    else -> value.toString().trim().toIntOrNull()
  }

  // --- small pure helpers (Any-based so they accept both numbers and numeric strings) ------------

  private fun parseEpoch(value: Any?): Long? {
    if (value == null || value === JSONObject.NULL) return null
    return when (value) {
      is Number -> value.toLong()
      else -> value.toString().trim().toLongOrNull()
    }
  }

  /** Providers disagree: `auth` may be 1, true, "1" or the string "true". */
  private fun isTrue(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() == 1
    null -> false
    else -> {
      val s = value.toString().trim()
      s == "1" || s.equals("true", ignoreCase = true)
    }
  }

  /**
   * Escapes '&', '=' and spaces (as '+') in credentials so they cannot break the query string.
   */
  private fun enc(s: String): String = try { URLEncoder.encode(s, "UTF-8") } catch (_: Throwable) { s }

  // --- network (android) -------------------------------------------------------------------------

  private const val AUTH_CHARS = 65536
  private const val CONNECT_TIMEOUT_MS = 10000
  private const val HEAD_CHARS = 4096
  private const val READ_TIMEOUT_MS = 15000

  /** The `player_api.php` (no `action`) auth call for [creds]. */
  fun authUrl(creds: Xtream.Credentials): String =
    "${creds.base}/player_api.php?username=${enc(creds.user)}&password=${enc(creds.pass)}"

  /**
   * The provider's account details for [url]; null when it isn't an Xtream URL or the answer isn't
   * an account answer, an error line when the request fails.
   */
  fun accountTekst(url: String): String? {
    val creds = Xtream.detect(url) ?: return null
    return try {
      parseAccount(fetchText(authUrl(creds), AUTH_CHARS))?.tekst()
    } catch (t: Throwable) {
      "niet op te vragen (${t.message})"
    }
  }

  /**
   * Full check for [url], blocking on the network. For Xtream the single authenticated
   * `player_api.php` call answers both "does this login work" and "when does the subscription run
   * out"; a plain URL is judged on the start of its body. Failures are classified through
   * [classifyError], asking [online] whether there is a network at all.
   */
  fun run(url: String, online: () -> Boolean, nowSec: Long = System.currentTimeMillis() / 1000): Result {
    val creds = Xtream.detect(url)
    return try {
      if (creds == null) {
        classifyM3uHead(fetchText(url, HEAD_CHARS))
      } else {
        // An auth answer longer than AUTH_CHARS is cut off, then fails to parse and gives
        // UNEXPECTED.
        classifyXtreamAuth(fetchText(authUrl(creds), AUTH_CHARS), nowSec)
      }
    } catch (t: Throwable) {
      // online() is consulted only after a failure; the xtream flag still reflects whether the URL
      // was detected as Xtream.
      Result(classifyError(t, online()), xtream = creds != null)
    }
  }

  /** The first [maxChars] characters behind [url], with the given timeouts. */
  fun fetchHead(url: String, maxChars: Int, connectTimeoutMs: Int, readTimeoutMs: Int): String =
    fetchText(url, maxChars, connectTimeoutMs, readTimeoutMs)

  /**
   * One plain-HTTP GET with hard connect/read timeouts, following at most 5 redirects manually,
   * reading at most [maxChars] characters. Throws on a non-2xx so callers route the error through
   * [classifyError]. Read-only: nothing is written to device storage.
   */
  private fun fetchText(
    startUrl: String,
    maxChars: Int,
    connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    readTimeoutMs: Int = READ_TIMEOUT_MS,
  ): String {
    var url = startUrl
    var hops = 0
    while (true) {
      // A malformed URL throws MalformedURLException, an IOException, which run reports as
      // UNREACHABLE.
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = connectTimeoutMs
        readTimeout = readTimeoutMs
        // Redirects are followed by hand so hops are counted and an http-to-https hop works;
        // HttpURLConnection does not follow redirects across protocols itself.
        instanceFollowRedirects = false
        setRequestProperty("User-Agent", USER_AGENT)
        setRequestProperty("Accept", "*/*")
      }
      try {
        val code = conn.responseCode
        // Post-increment allows five redirects; a sixth 3xx falls through to the non-2xx throw and
        // classifies as UNEXPECTED.
        if (code in 300..399 && hops++ < 5) {
          val loc = conn.getHeaderField("Location") ?: throw IOException("HTTP $code")
          url = URL(URL(url), loc).toString() // resolve relative redirects against the current URL
          continue
        }
        if (code !in 200..299) throw IllegalStateException("HTTP $code")
        val buf = CharArray(maxChars)
        var read = 0
        conn.inputStream.bufferedReader().use { r ->
          while (read < maxChars) {
            // read may return fewer chars than asked, so loop until maxChars or end of stream; the
            // rest of the body is never read.
            val n = r.read(buf, read, maxChars - read)
            if (n < 0) break
            read += n
          }
        }
        return String(buf, 0, read)
      } finally {
        // Also runs on continue, so each redirect hop's connection is closed before the next one
        // opens.
        conn.disconnect()
      }
    }
  }
}
