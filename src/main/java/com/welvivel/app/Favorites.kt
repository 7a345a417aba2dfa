package com.welvivel.app

import android.content.Context
import android.content.SharedPreferences

/**
 * TV channel favorites. Stores identity keys (`StreamKey`);
 * old saves by raw URL are migrated automatically on the first read.
 */
class Favorites(context: Context) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    /**
     * The copy matters because the set returned by getStringSet must not be modified in place.
     */
    private val keys = (prefs.getStringSet("keys", null) ?: emptySet()).toMutableSet()

    init {
        // Migration: raw URLs used to be stored; convert them to identity keys.
        val legacy = prefs.getStringSet("urls", null)
        if (!legacy.isNullOrEmpty()) {
            legacy.forEach { keys.add(StreamKey.of(it)) }
            // Legacy URLs are merged into existing keys and "urls" is removed in the same edit, so
            // the migration runs only once.
            prefs.edit().putStringSet("keys", keys.toSet()).remove("urls").apply()
        }
    }

    fun isFavorite(channel: Channel): Boolean = keys.contains(StreamKey.of(channel.url))

    fun isFavoriteKey(key: String): Boolean = keys.contains(key)

    fun toggle(channel: Channel): Boolean = toggleKey(StreamKey.of(channel.url))

    fun toggleKey(key: String): Boolean {
        // Returns the new state: true means the key is now a favorite.
        val nowFav = if (keys.contains(key)) { keys.remove(key); false } else { keys.add(key); true }
        // A fresh copy is written each time rather than the live set.
        prefs.edit().putStringSet("keys", keys.toSet()).apply()
        return nowFav
    }

    fun allKeys(): Set<String> = keys.toSet()
}
