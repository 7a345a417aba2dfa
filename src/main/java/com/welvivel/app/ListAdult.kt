package com.welvivel.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Список 18+ — чистые правила без Android/Compose.
 *
 * Два признака, любой «да» делает канал 18+:
 *   1. флаг провайдера — встречается и числом (0/1), и строкой
 *      ("1"/"true"), и булевым;
 *   2. название категории содержит xxx / adult / 18+ / porn.
 */
object ListAdult {

    /**
     * With word boundaries, "XXXL" and "18 +1" do not match. "porn" has only a leading boundary,
     * so "Pornhouse" matches. "Adults", "18+", "+18" and "18 plus" also match.
     */
    private val CATEGORY = Regex("(?i)(\\bxxx\\b|\\badults?\\b|\\bporn|\\b18\\s*\\+|\\+\\s*18\\b|\\b18\\s*plus\\b)")

    /** Результаты проверки названий категорий, чтобы не гонять регулярку повторно. */
    private val categoryMemo = ConcurrentHashMap<String, Boolean>()

    /** Разобрать флаг 18+ из любого формата провайдера. */
    fun flag(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
        else -> false
    }

    /** Категория намекает на взрослый контент. */
    fun isAdultCategory(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        // The cache is keyed by the raw name and never cleared, so it holds one entry per distinct
        // category name.
        return categoryMemo.getOrPut(name) { CATEGORY.containsMatchIn(name) }
    }

    /** Итог классификации: флаг провайдера или категория. */
    fun isAdult(flag: Boolean, group: String?): Boolean = flag || isAdultCategory(group)
}
