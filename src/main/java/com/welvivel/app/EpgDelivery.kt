package com.welvivel.app

/**
 * Delivers ready EPG entries to the caller.
 */
fun deliverEntries(
    onReady: (List<Epg.Entry>) -> Unit,
    entries: List<Epg.Entry>
) {
    // Entries are passed on unchanged, on whatever thread calls this.
    onReady(entries)
}
