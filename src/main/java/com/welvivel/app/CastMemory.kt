package com.welvivel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.mediarouter.media.MediaRouter

/**
 * Onthoudt het laatst gekozen cast-apparaat.
 *
 * Naast de route wordt ook de naam bewaard, en het moment. Het moment dient voor de
 * versheidscheck ([fresh]).
 */
object CastMemory {

    private const val KEY_ROUTE = "cast_last_route"
    private const val KEY_NAME = "cast_last_name"
    private const val KEY_AT = "cast_last_at"

    /** Hoe lang een onthouden keuze als vers geldt. */
    const val FRESH_MS = 3 * 60 * 1000L

    /** Een gekozen apparaat. Lege waarden worden als null bewaard. */
    data class Last(val routeId: String?, val name: String?, val at: Long)

    private fun Context.prefs(): SharedPreferences =
        getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Onthoudt dat [routeId] (met menselijke [name]) gekozen is, en start de versheidstimer. */
    fun remember(context: Context, routeId: String?, name: String?) {
        // Null values are stored as empty strings; last() turns blank strings back into null.
        context.prefs().edit()
            .putString(KEY_ROUTE, routeId.orEmpty())
            .putString(KEY_NAME, name.orEmpty())
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Het laatst gekozen apparaat, of null zolang er nooit iets onthouden is.
     */
    fun last(context: Context): Last? {
        val p = context.prefs()
        val at = p.getLong(KEY_AT, 0L)
        // KEY_AT marks whether anything is stored: remember always writes it, forget removes it,
        // so without it route and name are ignored.
        if (at <= 0L) return null
        return Last(
            routeId = p.getString(KEY_ROUTE, "")?.takeIf { it.isNotBlank() },
            name = p.getString(KEY_NAME, "")?.takeIf { it.isNotBlank() },
            at = at,
        )
    }

    /**
     * Vernieuwt het moment. Is er nog niets onthouden, dan wordt de huidige route
     * (met [name]) onthouden.
     */
    fun touch(context: Context, name: String? = null) {
        try {
            // With nothing stored yet, the currently selected route is recorded instead of only a
            // timestamp. Every exception is swallowed, so touch never throws.
            if (context.prefs().getLong(KEY_AT, 0L) <= 0L) {
                rememberCurrentRoute(context, name)
                return
            }
            context.prefs().edit().putLong(KEY_AT, System.currentTimeMillis()).apply()
        } catch (t: Throwable) {
        }
    }

    /** Vergeet het apparaat. */
    fun forget(context: Context) {
        context.prefs().edit()
            .remove(KEY_ROUTE)
            .remove(KEY_NAME)
            .remove(KEY_AT)
            .apply()
    }

    /** Onthoudt de route die nu in de MediaRouter geselecteerd staat. */
    fun rememberCurrentRoute(context: Context, name: String?) {
        val route = runCatching {
            MediaRouter.getInstance(context).selectedRoute
        }.getOrNull()
        // If the MediaRouter cannot be reached, the route id is null but the timestamp is still
        // set.
        remember(context, route?.id, name)
    }

    /** Is de keuze op [at] minder dan [FRESH_MS] voor [now] gemaakt? */
    fun fresh(at: Long, now: Long): Boolean = at > 0 && (now - at) in 0 until FRESH_MS
}
