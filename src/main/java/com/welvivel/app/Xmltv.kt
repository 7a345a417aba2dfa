/*
 * Pulls channels and programmes out of an XMLTV stream in one forward pass and reports each one to
 * a Sink. The scan loop copies the inside of each tag into tagBuf and gets the tag name and
 * attributes from it. Text outside tags is kept only while a title, desc or display-name is open.
 * A closing tag reports the finished item and resets the per-item state. parseTime turns attribute
 * times into epoch seconds, and decode expands entities in ids and captured text.
 */
package com.welvivel.app

import java.io.BufferedReader
import java.io.Reader

/**
 * Streaming XMLTV scanner (<tv><channel><programme>).
 *  • reads character by character, without building a tree;
 *  • takes ONLY what is needed: channel id+display-name, programme channel+start+stop+title+desc;
 *    everything else is skipped.
 */
object Xmltv {
    /**
     * channel fires at </channel>, or straight away for a self-closing <channel/>. programme fires
     * at </programme> only if the item has a channel, a title and a valid time range.
     */
    interface Sink {
        fun channel(id: String, names: List<String>)
        fun programme(channel: String, startSec: Long, stopSec: Long, title: String, desc: String)
    }

    /**
     * Reads the reader to its end but does not close it. Any tag the when branches do not list is
     * ignored, while its text can still be captured.
     */
    fun scan(reader: Reader, sink: Sink) {
        // Characters are read one at a time, so an unbuffered reader is wrapped with a 64K buffer.
        val r = reader as? BufferedReader ?: BufferedReader(reader, 65536)
        val text = StringBuilder(256)   // accumulator for <title>/<desc>/<display-name>
        val tagBuf = StringBuilder(32)  // collected inside '< ... >'
        var capture: String? = null     // tag whose text is currently being accumulated in text
        var chanId: String? = null
        val names = ArrayList<String>()
        var pChan: String? = null
        var pStart = 0L; var pStop = 0L
        var pTitle: String? = null; var pDesc: String? = null

        var c = r.read()
        while (c >= 0) {
            if (c == '<'.code) {
                tagBuf.setLength(0)
                // Holds the open quote character, so a '>' inside an attribute value does not end
                // the tag.
                var quote = 0  // an attribute may contain '>'
                var gt = false
                var co = r.read()
                while (co >= 0) {
                    when {
                        quote != 0 -> if (co == quote) quote = 0
                        co == '"'.code || co == '\''.code -> quote = co
                        co == '>'.code -> { gt = true; break }
                    }
                    tagBuf.append(co.toChar())
                    // a comment is skipped entirely up to `-->`
                    if (tagBuf.length == 3 && tagBuf.startsWith("!--")) {
                        // This check runs once exactly three characters are collected. The comment
                        // body is discarded, so it never reaches the captured text.
                        skipUntil(r, "-->"); tagBuf.setLength(0); break
                    }
                    // CDATA is read up to `]]>` and appended to the text if it is currently being accumulated
                    if (tagBuf.length == 8 && tagBuf.startsWith("![CDATA[")) {
                        // The body is appended as it stands, but the whole of text is passed
                        // through decode when the element closes.
                        val body = readUntil(r, "]]>")
                        if (capture != null) text.append(body)
                        tagBuf.setLength(0); break
                    }
                    co = r.read()
                }
                // A tag cut off by end of input ends with gt false and is dropped. So are comments
                // and CDATA, which leave tagBuf empty.
                if (!gt || tagBuf.isEmpty()) { c = r.read(); continue }
                if (tagBuf[0] == '?' || tagBuf[0] == '!') { c = r.read(); continue }  // prolog/DOCTYPE
                val close = tagBuf[0] == '/'
                // For example, `channel id="a"/` is self-closing, so the channel is reported at
                // once with no display names.
                val selfClose = !close && tagBuf.last() == '/'
                val name = tagName(tagBuf, close)
                // For title and desc, only the first one in a programme is kept. Each closing tag
                // counts only when it matches the element now being captured.
                if (close) {
                    when (name) {
                        "programme" -> {
                            // A programme whose stop is not after its start, or whose start failed
                            // to parse and is 0, is dropped without notice.
                            if (pChan != null && pTitle != null && pStart > 0L && pStop > pStart) sink.programme(pChan!!, pStart, pStop, pTitle!!, pDesc ?: "")
                            pChan = null; pTitle = null; pDesc = null
                        }
                        "channel" -> { if (chanId != null) sink.channel(chanId!!, names.toList()); names.clear(); chanId = null }
                        "title" -> if (capture == "title") { if (pTitle == null) pTitle = decode(text.toString()).trim(); capture = null }
                        "desc" -> if (capture == "desc") { if (pDesc == null) pDesc = decode(text.toString()).trim(); capture = null }
                        "display-name" -> if (capture == "display-name") { decode(text.toString()).trim().let { if (it.isNotEmpty()) names.add(it) }; capture = null }
                    }
                } else {
                    when (name) {
                        "programme" -> {
                            // A new programme clears any title or desc left from a programme that
                            // was never closed.
                            pChan = attr(tagBuf, "channel")?.let(::decode); pTitle = null; pDesc = null
                            pStart = attr(tagBuf, "start")?.let(::parseTime) ?: 0L
                            pStop = attr(tagBuf, "stop")?.let(::parseTime) ?: 0L
                        }
                        "channel" -> {
                            chanId = attr(tagBuf, "id")?.let(::decode); names.clear()
                            if (selfClose) { if (chanId != null) sink.channel(chanId!!, emptyList()); chanId = null }
                        }
                        "title" -> if (pChan != null && pTitle == null && !selfClose) {
                            text.setLength(0); capture = name
                        }
                        "desc" -> if (pChan != null && pDesc == null && !selfClose) {
                            text.setLength(0); capture = name
                        }
                        "display-name" -> if (chanId != null && !selfClose) {
                            text.setLength(0); capture = name
                        }
                    }
                }
            } else if (capture != null) {
                // Markup inside a captured element is dropped, but the text around it is kept.
                text.append(c.toChar())
            }
            c = r.read()
        }
    }

    /**
     * Skips the leading '/' of a closing tag and stops at the first space or '/'. For example,
     * `channel id="x"` gives `channel`.
     */
    private fun tagName(t: StringBuilder, close: Boolean): String {
        var i = if (close) 1 else 0
        val sb = StringBuilder(12)
        while (i < t.length) {
            val ch = t[i]
            if (ch == ' ' || ch == '/' || ch == '\t' || ch == '\n' || ch == '\r') break
            sb.append(ch); i++
        }
        return sb.toString()
    }

    /** Returns the value of attribute name ONLY when it sits on an attribute boundary
     *  (whitespace on the left + '=' on the right) — otherwise `start=` would match inside `data-start=`. */
    private fun attr(t: StringBuilder, name: String): String? {
        val s = t.toString()
        var from = 0
        while (true) {
            // Tries each place the name occurs until one sits on a real attribute boundary.
            val i = s.indexOf(name, from).takeIf { it >= 0 } ?: return null
            from = i + name.length
            // A match at index 0 counts as preceded by whitespace.
            val prev = if (i == 0) ' ' else s[i - 1]
            if (!prev.isWhitespace()) continue  // `data-start=` or `xlink:start=`
            var j = i + name.length
            while (j < s.length && s[j].isWhitespace()) j++
            if (j >= s.length || s[j] != '=') continue
            j++; while (j < s.length && s[j].isWhitespace()) j++
            if (j >= s.length) return null
            val quote = s[j]
            // An unquoted value is not accepted, and the search moves on to the next match.
            if (quote != '"' && quote != '\'') continue
            val end = s.indexOf(quote, j + 1)
            if (end < 0) return null
            return s.substring(j + 1, end)
        }
    }

    private fun skipUntil(r: Reader, end: String) { readUntil(r, end) }

    /**
     * Returns what was read with the terminator removed. At end of input it returns everything
     * read, without a terminator.
     */
    private fun readUntil(r: Reader, end: String): String {
        val sb = StringBuilder(64)
        var c = r.read()
        while (c >= 0) {
            sb.append(c.toChar())
            // The terminator is checked after every character, so it is found even where it spans
            // buffer reads.
            if (sb.length >= end.length && sb.endsWith(end)) return sb.substring(0, sb.length - end.length)
            c = r.read()
        }
        return sb.toString()
    }

    /** XMLTV time `YYYYMMDDhhmm[ss] [±hh[:]mm]` → epoch seconds; 0 on an invalid format. */
    fun parseTime(value: String): Long {
        val t = value.trim()
        // The first 12 characters must all be digits: year, month, day, hour and minute. Seconds
        // and the zone are optional.
        if (t.length < 12) return 0L
        if (!t.substring(0, 12).all { it.isDigit() }) return 0L
        val y = t.substring(0, 4).toInt(); val mo = t.substring(4, 6).toInt(); val d = t.substring(6, 8).toInt()
        val h = t.substring(8, 10).toInt(); val mi = t.substring(10, 12).toInt()
        val se = if (t.length >= 14 && t[12].isDigit() && t[13].isDigit()) t.substring(12, 14).toInt() else 0
        // The day is checked only against 1..31, not against the length of the month.
        if (mo !in 1..12 || d !in 1..31 || h > 23 || mi > 59) return 0L
        var sec = daysFromCivil(y, mo, d) * 86400L + h * 3600L + mi * 60L + se
        // The offset must end the string, with or without a colon. Without an offset, the time is
        // taken as UTC.
        val m = Regex("([+-])(\\d{2}):?(\\d{2})\\s*$").find(t.substring(12))
        if (m != null) {
            val off = m.groupValues[2].toLong() * 3600L + m.groupValues[3].toLong() * 60L
            // A positive zone is subtracted to reach UTC. For example, +0130 gives off = 5400,
            // which is taken away from sec.
            sec -= if (m.groupValues[1] == "+") off else -off
        }
        return sec
    }

    /** Date → days since 1970-01-01 (days_from_civil algorithm). */
    private fun daysFromCivil(y: Int, m: Int, d: Int): Long {
        // Years are counted from March, so January and February belong to the previous year.
        val yy = if (m <= 2) y - 1 else y
        // Subtracts 399 first so that negative years round down to the correct 400-year era.
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        // The day of the year is counted from March 1. For m=3 and d=1 this gives (0+2)/5+0 = 0.
        // For m=1 and d=1 it gives 1532/5 = 306.
        val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    /** Expands a limited set of entities: amp, lt, gt, quot, apos and numeric `&#…;` / `&#x…;`. */
    fun decode(s: String): String {
        // Text with no '&' is returned unchanged, without building a new string.
        if (s.indexOf('&') < 0) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '&') {
                // `;` must be no more than 10 characters from `&`, and the entity must be non-empty
                val end = s.indexOf(';', i)
                // If there is no ';' at all, end is -1 and fails the check, so the '&' is kept as
                // it is. For `&amp;`, end is i+4 and passes.
                if (end <= i + 10 && end >= i + 2) {
                    val ent = s.substring(i + 1, end)
                    val rep = when {
                        ent == "amp" -> "&"; ent == "lt" -> "<"; ent == "gt" -> ">"; ent == "quot" -> "\""
                        // A hex number that does not parse, or is not a valid code point, gives
                        // null, and the text is copied literally.
                        ent == "apos" -> "'"; ent.startsWith("#x") || ent.startsWith("#X") -> ent.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                        ent.startsWith("#") -> ent.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                        else -> null
                    }
                    // On a successful expansion, the index jumps past the ';'.
                    if (rep != null) { sb.append(rep); i = end + 1; continue }
                }
            }
            sb.append(c); i++
        }
        return sb.toString()
    }
}
