package com.welvivel.app

/**
 * Een serie uit de lijst.
 */
data class Series(
    val id: String,
    val name: String,
    val group: String? = null,
    val logo: String? = null,
    val adult: Boolean = false,
    val year: Int? = null,
    val rating: Double? = null,
    val genre: String? = null,
    val added: Long? = null,       // toegevoegd-op, voor "Laatste"-sortering
    val backdrop: String? = null   // achtergrondafbeelding
)
