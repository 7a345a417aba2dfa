package com.welvivel.app

import java.net.URLEncoder
import java.util.Locale

/**
 * Форма входа Xtream.
 *
 * M3U-ссылка строится из полей формы: build(server,user,pass)
 * = normalize(server)/get.php?username=U&password=P&type=m3u_plus&output=ts
 * Готовую ссылку тоже принимаем в поле «Сервер», всё строится отсюда.
 */
object XtreamLogin {

    private val schemeRegex = Regex("^(?i)(https?)://")
    private val otherSchemeRegex = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
    private val label = "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"
    private val serverRegex = Regex(StringBuilder("^https?://(").append(label).append("(?:\\.").append(label).append(")*)(?::(\\d+))?$").toString())

    /**
     * Нормализация адреса сервера:
     *  - нет схемы → добавляем http://
     *  - отрезаем хвосты (/…, ?…, #…) и username:password@
     *  - схема и хост в нижний регистр.
     * Иная схема (otherSchemeRegex) → вся строка в нижнем регистре.
     */
    fun normalizeServer(input: String): String {
        var s = PlaylistCheck.normalize(input)
        s = s.replace(Regex("\\s+"), "")
        if (s.isEmpty()) return ""

        val m = schemeRegex.find(s)
        // не http(s)-схема: возвращаем строку как есть (в нижнем регистре)
        if (m == null && otherSchemeRegex.containsMatchIn(s)) return s.lowercase()

        val scheme = m?.groupValues?.get(1)?.lowercase() ?: "http"
        var rest = m?.let { s.substring(it.range.last + 1) } ?: s.removePrefix("//")
        // хвосты: режем путь, запрос, фрагмент и логин-пароль
        rest = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        rest = rest.substringAfterLast('@')
        rest = rest.trimEnd('.', ':')
        if (rest.isEmpty()) return ""

        return "$scheme://${rest.lowercase()}"
    }

    /** Сервер выглядит валидным: совпадает с serverRegex, необязательный порт 1..65535. */
    fun isValidServer(normalized: String): Boolean {
        val m = serverRegex.find(normalized) ?: return false
        val port = m.groupValues[2]
        if (port.isEmpty()) return true
        val n = port.toIntOrNull() ?: return false
        return n in 1..65535
    }

    /** Ошибки полей — в порядке показа. Пустой список = можно подключаться. */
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
     * Разбор сохранённого URL как Xtream-ссылки.
     * null — ссылка не распознана как Xtream.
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
     * Что сохранить по результату формы. Если итоговая тройка
     * (нормализованный сервер, user, pass) совпадает с разбором старой ссылки —
     * возвращаем старую ссылку через PlaylistCheck.normalize, иначе строим заново.
     */
    fun urlToSave(old: String?, server: String, user: String, pass: String): String {
        val newLogin = Login(normalizeServer(server), user.trim(), pass.trim())
        val old2 = parse(old)
        if (old2 != null && old2 == newLogin && !old.isNullOrBlank()) {
            return PlaylistCheck.normalize(old)
        }
        return build(server, user, pass)
    }

    /** Что распознано в буфере обмена. */
    enum class ClipKind { XTREAM, LINK, SERVER, NONE }

    data class Clip(
        val kind: ClipKind,
        val login: Login? = null,   // XTREAM (уже нормализованный сервер)
        val link: String? = null,   // LINK / XTREAM → нормализованная ссылка
        val server: String? = null, // SERVER (нормализованный)
    )

    // первый url в буфере: до пробела/кавычки/угловой скобки
    private val urlInText = Regex("(?i)https?://[^\\s\"'<>]+")

    /**
     * Читает буфер как Xtream / ссылку на плейлист / просто сервер.
     * Нераспознанный текст — NONE.
     * В «link» всегда возвращается уже нормализованный URL.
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
        // слишком длинный буфер дальше не разбираем
        if (raw.length > 2000) return Clip(ClipKind.NONE)
        val withScheme = schemeRegex.containsMatchIn(raw)
        val normalized = PlaylistCheck.normalize(if (withScheme) raw else "http://" + raw.removePrefix("//"))
        val xt = parse(raw)
        if (xt != null) return Clip(ClipKind.XTREAM, login = xt, link = normalized)
        val path = raw.replace(schemeRegex, "").substringAfter('/', "")
            .substringBefore('?').substringBefore('#').trimEnd('/').lowercase()
        val apiTail = path == "get.php" || path == "player_api.php"
        if (path.isNotEmpty() && !apiTail) {
            // ссылка с путём: принимаем только со схемой http(s):// и после проверки формата
            if (!withScheme) return Clip(ClipKind.NONE)
            if (PlaylistCheck.formatProblem(normalized) != null) return Clip(ClipKind.NONE)
            return Clip(ClipKind.LINK, link = normalized)
        }
        // нет хвоста — это сервер/хост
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

    data class Login(val server: String, val user: String, val pass: String) {
        override fun equals(other: Any?): Boolean =
            other is Login && server == other.server && user == other.user && pass == other.pass
        override fun hashCode(): Int = 31 * (31 * server.hashCode() + user.hashCode()) + pass.hashCode()
    }

    enum class Problem { SERVER_EMPTY, SERVER_INVALID, USER_EMPTY, PASS_EMPTY }
}
