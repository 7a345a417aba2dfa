package com.welvivel.app

/**
 * key is the stored form; fromKey returns null for unknown keys, so changing a key drops saved
 * choices.
 */
enum class MediaSortMode(val key: String) {
    ADDED("added"),
    AZ("az"),
    YEAR("year"),
    RATING("rating");

    companion object {
        fun fromKey(key: String?): MediaSortMode? = values().firstOrNull { it.key == key }

        // Zonder geldige opgeslagen keuze bepaalt de A-Z-schakelaar de
        // beginstand.
        fun initial(saved: String?, sortAz: Boolean): MediaSortMode = fromKey(saved)
            ?: if (sortAz) AZ else ADDED
    }
}
