package com.welvivel.app

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * Analysis of playlist load failures. Two sides:
 *
 *  - [fromUserInfo]: Xtream account data: auth/status/exp_date.
 *  - [classify]: analysis of an exception: an already classified
 *    [XtreamException] as is, then the HTTP code from the message, then
 *    network errors by class: offline → NO_INTERNET,
 *    online → SERVER_UNREACHABLE.
 */
object ListErrors {

    /** A message of the form `HTTP 503`. */
    private val HTTP_CODE = Regex("^HTTP (\\d{3})$")

    /**
     * Read a refusal from Xtream account data. null means the account is fine
     * (auth=1, status empty or active, exp_date not in the past).
     * [nowSec] is the current time in seconds.
     */
    fun fromUserInfo(info: JSONObject?, nowSec: Long = System.currentTimeMillis() / 1000): XtreamException? {
        if (info == null) return null
        // A boolean auth of true counts as 1.
        val auth = intOf(info.opt("auth"))
        val statusRaw = info.optString("status", "").trim()
        // An exp_date of 0 or below is treated as "no date", so it never counts as expired.
        val expSec = longOf(info.opt("exp_date"))?.takeIf { it > 0 }
        val expiredByDate = expSec != null && expSec < nowSec
        val expiredByStatus = statusRaw.equals("expired", ignoreCase = true)
        // "expired" also counts as inactive here, so the expiry branches must stay above the
        // inactive ones.
        val inactiveStatus = statusRaw.isNotEmpty() && !statusRaw.equals("active", ignoreCase = true)
        return when {
            // Authorized, but the expiry or the status blocks access.
            auth == 1 && (expiredByDate || expiredByStatus) ->
                XtreamException(
                    ListErrorKind.ACCOUNT_EXPIRED, expSec,
                    "status=${statusRaw.ifEmpty { "-" }}"
                )
            auth == 1 && inactiveStatus ->
                XtreamException(
                    ListErrorKind.ACCOUNT_INACTIVE, expSec,
                    "status=$statusRaw"
                )
            auth == 1 -> null
            // When auth is not 1, a clear status still wins over LOGIN_WRONG.
            statusRaw.equals("expired", ignoreCase = true) ->
                XtreamException(ListErrorKind.ACCOUNT_EXPIRED, expSec, "status=$statusRaw")
            inactiveStatus ->
                XtreamException(ListErrorKind.ACCOUNT_INACTIVE, expSec, "status=$statusRaw")
            else ->
                // auth≠1 without a clear status: the login did not match.
                XtreamException(ListErrorKind.LOGIN_WRONG, null, "auth=${auth ?: "?"}")
        }
    }

    /** Failure reason from the HTTP response code. */
    fun fromStatus(code: Int): ListErrorKind = when (code) {
        // 884 is not a standard HTTP code, but it is treated as a login failure.
        401, 403, 884 -> ListErrorKind.LOGIN_WRONG
        in 500..599 -> ListErrorKind.SERVER_UNREACHABLE
        else -> ListErrorKind.UNKNOWN
    }

    /** The code from a message of the form `HTTP nnn`. */
    fun httpCode(t: Throwable): Int? =
        HTTP_CODE.find(t.message?.trim().orEmpty())?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Failure classification: a ready [XtreamException], the HTTP code from the
     * message, then the cause chain (up to 6 levels); the first
     * [XtreamException] or network error in it decides.
     */
    fun classify(t: Throwable, online: Boolean): XtreamException {
        if (t is XtreamException) {
            // A server failure seen while offline is reported as NO_INTERNET, keeping the original
            // detail.
            return if (!online && t.kind == ListErrorKind.SERVER_UNREACHABLE)
                XtreamException(ListErrorKind.NO_INTERNET, null, t.detail, t)
            else t
        }
        // Only the top-level message is checked for "HTTP nnn", and this happens before the cause
        // chain is walked.
        httpCode(t)?.let { code ->
            return XtreamException(fromStatus(code), null, "HTTP $code", t)
        }
        var c: Throwable? = t
        var depth = 0
        // The depth limit of 6 also stops the walk on cyclic cause chains.
        while (c != null && depth < 6) {
            // A nested XtreamException goes through the same offline rule and replaces the outer
            // throwable.
            if (c is XtreamException) return classify(c, online)
            if (isConnectionError(c))
                return XtreamException(
                    if (online) ListErrorKind.SERVER_UNREACHABLE else ListErrorKind.NO_INTERNET,
                    null, c.javaClass.simpleName, t
                )
            c = c.cause
            depth++
        }
        // When offline, any unrecognised failure is blamed on the network.
        return if (!online)
            XtreamException(ListErrorKind.NO_INTERNET, null, t.javaClass.simpleName, t)
        else XtreamException(ListErrorKind.UNKNOWN, null, t.javaClass.simpleName, t)
    }

    /**
     * Network errors by class. Of IOException, only IOException itself
     * matches, not its subclasses.
     */
    private fun isConnectionError(t: Throwable): Boolean =
        t is UnknownHostException || t is ConnectException ||
            t is SocketTimeoutException || t is NoRouteToHostException ||
            t is SocketException || t is SSLException ||
            (t is IOException && t.javaClass == IOException::class.java)

    /** String resource of the message for [kind]; [hasDate]: the expiry date is known. */
    fun messageRes(kind: ListErrorKind, hasDate: Boolean = false): Int = when (kind) {
        ListErrorKind.NO_INTERNET -> R.string.list_err_no_internet
        ListErrorKind.ACCOUNT_EXPIRED ->
            if (hasDate) R.string.list_err_expired_on else R.string.list_err_expired
        ListErrorKind.ACCOUNT_INACTIVE -> R.string.list_err_inactive
        ListErrorKind.LOGIN_WRONG -> R.string.list_err_login
        ListErrorKind.SERVER_UNREACHABLE -> R.string.list_err_server
        ListErrorKind.UNKNOWN -> R.string.list_err_unknown
    }

    /**
     * Whether to open the settings. Only for account/password, where the settings
     * do help; for network problems they are useless.
     */
    fun wantsSettings(kind: ListErrorKind): Boolean = when (kind) {
        ListErrorKind.LOGIN_WRONG, ListErrorKind.ACCOUNT_EXPIRED,
        ListErrorKind.ACCOUNT_INACTIVE -> true
        ListErrorKind.NO_INTERNET, ListErrorKind.SERVER_UNREACHABLE,
        ListErrorKind.UNKNOWN -> false
    }

    /** An account problem: the same as [wantsSettings]. */
    fun isAccountProblem(kind: ListErrorKind): Boolean = wantsSettings(kind)

    private fun intOf(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        is Boolean -> if (v) 1 else 0
        else -> null
    }

    private fun longOf(v: Any?): Long? = when (v) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull()
        else -> null
    }
}
