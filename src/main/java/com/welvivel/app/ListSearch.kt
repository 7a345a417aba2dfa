/*
 * Turns list text and search queries into a comparable form and matches them: normalize
 * lowercases, strips combining marks and collapses whitespace, terms splits a normalized query
 * into words, and filter returns the indices of keys containing every term. Matching is a plain
 * case-sensitive substring test, so keys only match reliably when they went through normalize as
 * well.
 */
package com.welvivel.app

import java.text.Normalizer
import java.util.Locale

/**
 * Tekst-normalisatie voor zoeken in lijstschermen: kleine letters, zonder
 * diakritische tekens en met samengevouwen witruimte.
 */
object ListSearch {
    private val MARKS = Regex("\\p{Mn}+")
    private val SPACES = Regex("[\\s\\u00A0\\u2007\\u202F]+")

    fun normalize(text: String): String {
        if (text.isEmpty()) return ""
        // Snel-pad voor pure ASCII zonder Unicode-decompositie.
        return if (isAscii(text)) normalizeAscii(text) else normalizeFull(text)
    }

    private fun isAscii(s: String): Boolean {
        for (i in s.indices) if (s[i] >= 0x80.toChar()) return false
        return true
    }

    private fun normalizeAscii(s: String): String {
        // Voor pure ASCII: lowercase + collapse whitespace. Skip Unicode-NFD.
        val sb = StringBuilder(s.length)
        var lastWs = false
        for (c in s) {
            when (c) {
                ' ', '\t', '\n', '\r', '\u000B', '\u000C' -> { lastWs = true; continue }
            }
            // A space is only written before the next non-space char and only once text exists, so
            // "  Ab \t C " becomes "ab c" with nothing leading or trailing.
            if (lastWs && sb.isNotEmpty()) sb.append(' ')
            lastWs = false
            sb.append(if (c in 'A'..'Z') c + 32 else c)
        }
        return sb.toString()
    }

    private fun normalizeFull(s: String): String {
        // NFD splits "é" into "e" plus a combining mark, which the Mn regex then removes.
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        val noDiacritics = MARKS.replace(n, "")
        return noDiacritics.lowercase(Locale.ROOT).replace(SPACES, " ").trim()
    }

    fun terms(query: String): List<String> =
        normalize(query).split(' ').filter { it.isNotEmpty() }

    fun matches(key: String, terms: List<String>): Boolean = terms.all(key::contains)

    fun filter(keys: List<String>, terms: List<String>): List<Int> {
        if (terms.isEmpty()) return keys.indices.toList()
        val out = ArrayList<Int>()
        for (i in keys.indices) if (matches(keys[i], terms)) out.add(i)
        return out
    }
}
