package com.welvivel.app

/** Vindt (achtergrond-veilig) de laatst bekeken zender en diens zapper-lijst. */
class LastLivePicker(private val activity: HomeActivity) {
    /**
     * Catches any Throwable from the store, prefs or zap-list build and returns null. It also
     * returns null when nothing was watched.
     */
    fun pick(): Pair<List<Channel>, Int>? = try {
        val last = WatchStore(activity).lastLive()
        if (last == null) null
        else {
            val ch = last.toChannel(Xtream.fromPrefs(activity))
            activity.zapListFor(ch)
        }
    } catch (e: Throwable) {
        null
    }
}
