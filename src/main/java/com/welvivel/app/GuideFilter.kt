package com.welvivel.app

import kotlin.text.Regex

/**
 * Фильтр гида "Скрыть взрослые каналы".
 *  - категория `XXX` -- \bXXX\b (НЕ голый substring);
 *  - категория `18+` / `+18`;
 *  - слово `Adult` -- с границы слова.
 */
object GuideFilter {
    private val ADULT_CATEGORY =
        Regex("""(?i)(\bxxx\b|\badult|\b18\s*\+|\+\s*18\b)""")

    fun isAdultCategory(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        return ADULT_CATEGORY.containsMatchIn(name)
    }

    /** Каналы для показа. Скрываем только при ЯВНОМ признаке: флаг [Channel.adult] или
     * взрослая категория -- каналы с пустой категорией НЕ отбрасываем. */
    fun visible(channels: List<Channel>, hideAdult: Boolean): List<Channel> {
        if (!hideAdult) return channels
        // A null or blank group never hides a channel; only the flag or a matching group does.
        return channels.filter { !it.adult && !isAdultCategory(it.group) }
    }
}
