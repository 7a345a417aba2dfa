package com.welvivel.app

/**
 * Доставка готовых записей EPG вызывающему.
 */
fun deliverEntries(
    onReady: (List<Epg.Entry>) -> Unit,
    entries: List<Epg.Entry>
) {
    // Entries are passed on unchanged, on whatever thread calls this.
    onReady(entries)
}
