/*
 * Holds one episode's data; image, duration in minutes and plot may be null.
 */
package com.welvivel.app

data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episode: Int,
    val ext: String,
    val image: String? = null,
    val durationMin: Int? = null,
    val plot: String? = null
)
