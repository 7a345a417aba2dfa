package com.welvivel.app

/**
 * Een zender, film of aflevering uit de lijst: wat de speler en de lijsten nodig hebben.
 * [adult] is de ruwe vlag van de bron; [year] en [rating] zijn er alleen voor films.
 */
data class Channel(
    val name: String,
    val url: String,
    val group: String? = null,
    val logo: String? = null,
    val adult: Boolean = false,
    val year: Int? = null,
    val rating: Double? = null,
)
