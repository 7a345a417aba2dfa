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
 * Разбор сбоев загрузки плейлиста. Две стороны:
 *
 *  - [fromUserInfo] — данные аккаунта Xtream: auth/status/exp_date.
 *  - [classify] — разбор исключения: уже классифицированный
 *    [XtreamException] как есть, затем HTTP-код из сообщения, затем
 *    сетевые ошибки по классу — офлайн → NO_INTERNET,
 *    онлайн → SERVER_UNREACHABLE.
 */
object ListErrors {

    /** Сообщение вида `HTTP 503`. */
    private val HTTP_CODE = Regex("^HTTP (\\d{3})$")

    /**
     * Прочитать отказ по данным аккаунта Xtream. null — аккаунт в порядке
     * (auth=1, статус пустой или active, exp_date не в прошлом).
     * [nowSec] — текущее время в секундах.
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
            // Авторизация есть, но срок или статус не пускают.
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
                // auth≠1 без понятного статуса — логин не подошёл.
                XtreamException(ListErrorKind.LOGIN_WRONG, null, "auth=${auth ?: "?"}")
        }
    }

    /** Причина сбоя по HTTP-коду ответа. */
    fun fromStatus(code: Int): ListErrorKind = when (code) {
        // 884 is not a standard HTTP code, but it is treated as a login failure.
        401, 403, 884 -> ListErrorKind.LOGIN_WRONG
        in 500..599 -> ListErrorKind.SERVER_UNREACHABLE
        else -> ListErrorKind.UNKNOWN
    }

    /** Код из сообщения вида `HTTP nnn`. */
    fun httpCode(t: Throwable): Int? =
        HTTP_CODE.find(t.message?.trim().orEmpty())?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Классификация сбоя: готовый [XtreamException], HTTP-код из
     * сообщения, затем цепочка причин (до 6 уровней) — первый
     * [XtreamException] или сетевая ошибка в ней решает.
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
     * Сетевые ошибки по классу. Из IOException подходит только сам
     * IOException, не его подклассы.
     */
    private fun isConnectionError(t: Throwable): Boolean =
        t is UnknownHostException || t is ConnectException ||
            t is SocketTimeoutException || t is NoRouteToHostException ||
            t is SocketException || t is SSLException ||
            (t is IOException && t.javaClass == IOException::class.java)

    /** Строковый ресурс сообщения для [kind]; [hasDate] — известна дата окончания. */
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
     * Открыть ли настройки. Только про аккаунт/пароль — с ними настройки и
     * помогают; с сетью они бесполезны.
     */
    fun wantsSettings(kind: ListErrorKind): Boolean = when (kind) {
        ListErrorKind.LOGIN_WRONG, ListErrorKind.ACCOUNT_EXPIRED,
        ListErrorKind.ACCOUNT_INACTIVE -> true
        ListErrorKind.NO_INTERNET, ListErrorKind.SERVER_UNREACHABLE,
        ListErrorKind.UNKNOWN -> false
    }

    /** Проблема с аккаунтом — то же, что [wantsSettings]. */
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
