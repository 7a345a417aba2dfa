package com.welvivel.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Welke categorie-rail geopend wordt wanneer je de Live-TV in gaat.
 *
 * Twee waarden naast elkaar:
 * - de **vastgepinde**: die kies je bewust en blijft staan tot je hem
 *   zelf weghaalt;
 * - de **laatst gebruikte**: wordt bijgewerkt bij elke keuze.
 *
 * De vastgepinde wint; anders geldt de laatst gebruikte.
 */
object StartCategory {

    /** Sleutel voor "Alle". */
    const val ALL = "__all__"

    /** Sleutel voor "Favorieten". */
    const val FAV = "__fav__"

    /** Sleutel voor "Recent gezien". */
    const val RECENT = "__recent__"

    /**
     * Sleutel op rail-positie [index]: 0 = "Alle", 1 = "Recent", 2 = "Favorieten",
     * daarna de groepen; `null` buiten de lijst.
     */
    fun keyAt(index: Int, groups: List<String>): String? = when (index) {
        // These fixed positions must stay in step with indexOf; groups start at 3.
        0 -> ALL
        1 -> RECENT
        2 -> FAV
        else -> groups.getOrNull(index - 3)
    }

    /** Omgekeerde van [keyAt]: welke rail-positie hoort bij [key], of `null` als hij er niet (meer) is. */
    fun indexOf(key: String?, groups: List<String>): Int? = when (key) {
        // An empty key counts as null, which matches the "" that setPinned stores for no pin.
        null, "" -> null
        ALL -> 0
        RECENT -> 1
        FAV -> 2
        else -> groups.indexOf(key).takeIf { it >= 0 }?.plus(3)
    }

    /**
     * Welke rail-positie geopend wordt: de vastgepinde, anders de laatst
     * gebruikte, anders "Alle" (0).
     */
    fun resolve(pinned: String?, last: String?, groups: List<String>): Int {
        // Example: a pinned group that has been removed, with last FAV, gives 2. If neither is
        // found, the result is 0.
        return indexOf(pinned, groups) ?: indexOf(last, groups) ?: 0
    }

    // --- opslag ---------------------------------------------------------

    private const val PREF_PINNED = "live_start_category"
    private const val PREF_LAST = "live_last_category"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The "" written by setPinned(null) is read back as null.
     */
    fun pinned(context: Context): String? =
        prefs(context).getString(PREF_PINNED, null)?.takeIf { it.isNotEmpty() }

    fun last(context: Context): String? =
        prefs(context).getString(PREF_LAST, null)?.takeIf { it.isNotEmpty() }

    /** `null` wordt als "" opgeslagen: geen vaste startcategorie. */
    fun setPinned(context: Context, key: String?) {
        // Clearing stores "" instead of removing the key; pinned() reads it back as null.
        prefs(context).edit().putString(PREF_PINNED, key ?: "").apply()
    }

    /** Alleen bewaren wat werkelijk binnenkomt; `null` wordt genegeerd. */
    fun rememberLast(context: Context, key: String?) {
        // Null never clears the stored value; the previous one stays.
        if (key == null) return
        prefs(context).edit().putString(PREF_LAST, key).apply()
    }
}
