package com.welvivel.app

import android.app.Activity
import android.view.View

/**
 * Gedeelde acties op films, series en afleveringen — favoriet / gezien / verder kijken. Elke actie
 * wijzigt de opgeslagen data, geeft haptische feedback en bevestigt met een snackbar met Ongedaan.
 *
 * "Ongedaan" zet de vorige toestand terug, zodat geen voortgang verloren gaat: markeer je "gezien"
 * bij 45 %, dan staat het na undo weer op 45 %.
 */
object MediaActions {

    // Favoriet — geeft de nieuwe toestand aan onChanged.
    fun toggleFavorite(activity: Activity, haptic: View?, favorites: Favorites, key: String, name: String, onChanged: (Boolean) -> Unit) {
        val nowFav = favorites.toggleKey(key)
        AppLog.i("UI", "Favoriet ${if (nowFav) "aan" else "uit"}: \"$name\"")
        if (nowFav) Haptics.confirm(haptic) else Haptics.reject(haptic)
        onChanged(nowFav)
        Snack.show(activity, activity.getString(if (nowFav) R.string.media_snack_fav_added else R.string.media_snack_fav_removed),
            activity.getString(R.string.media_undo)) {
            // Undo toggles again rather than forcing "off", and reports the resulting state.
            onChanged(favorites.toggleKey(key)) // undo = terugdraaien
        }
    }

    // Markeer gezien — ongedaan herstelt een eventuele eerdere voortgang, of verwijdert de nieuwe rij.
    fun markWatched(activity: Activity, haptic: View?, film: Channel, seriesId: String? = null, seriesName: String? = null, onChanged: () -> Unit) {
        val store = WatchStore(activity)
        val key = StreamKey.of(film.url)
        val prev = store.get(film.url) // null als er (nog) geen historie is
        // A row is only created when none exists, so an earlier position stays in prev for undo.
        if (prev == null) store.record(film, seriesId, seriesName)
        store.markWatched(key)
        AppLog.i("UI", "Gemarkeerd als gezien: \"${film.name}\"")
        Haptics.confirm(haptic)
        onChanged()
        Snack.show(activity, activity.getString(R.string.media_snack_watched), activity.getString(R.string.media_undo)) {
            // Undo deletes the row this call created, or puts back the old position and duration.
            if (prev == null) store.remove(key) else store.savePosition(film.url, prev.positionMs, prev.durationMs)
            onChanged()
        }
    }

    fun markUnwatched(activity: Activity, haptic: View?, film: Channel, onChanged: () -> Unit) {
        val store = WatchStore(activity)
        // Without history there is nothing to reset. The method returns with no feedback, log or
        // snackbar.
        val prev = store.get(film.url) ?: return
        store.markUnwatched(StreamKey.of(film.url))
        AppLog.i("UI", "Gemarkeerd als ongezien: \"${film.name}\"")
        Haptics.tap(haptic)
        onChanged()
        Snack.show(activity, activity.getString(R.string.media_snack_unwatched), activity.getString(R.string.media_undo)) {
            store.savePosition(film.url, prev.positionMs, prev.durationMs)
            onChanged()
        }
    }

    // Verwijder uit Verder kijken — ongedaan zet de rijen (op volgorde van laatste wijziging) terug.
    fun removeFromContinue(activity: Activity, haptic: View?, entries: List<WatchEntry>, onChanged: () -> Unit) {
        if (entries.isEmpty()) return
        val store = WatchStore(activity)
        for (e in entries) store.remove(e.key)
        AppLog.i("UI", "Uit Verder kijken: ${entries.size} item(s)")
        Haptics.reject(haptic)
        onChanged()
        Snack.show(activity, activity.getString(R.string.media_snack_removed_continue), activity.getString(R.string.media_undo)) {
            // Restored oldest first, in order of their last change.
            for (e in entries.sortedBy { it.updatedAt }) {
                store.record(Channel(e.title, e.url, e.group, e.logo), e.seriesId, e.seriesName)
                store.savePosition(e.url, e.positionMs, e.durationMs)
            }
            onChanged()
        }
    }

    /** Resterende tijd in ms, alleen als er voortgang in staat en het niet als gezien gemarkeerd is. */
    fun remainingMs(entry: WatchEntry?): Long? {
        if (entry == null || entry.watched || entry.resumeMs <= 0 || entry.durationMs <= 0) return null
        // Example: durationMs 3,600,000 and resumeMs 1,620,000 give 1,980,000 ms left.
        val rem = entry.durationMs - entry.resumeMs
        // A resume point at or past the end gives null instead of zero or a negative value.
        return rem.takeIf { it > 0 }
    }
}
