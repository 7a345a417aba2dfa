/*
 * Bundles an episode with its watch progress, watched flag and fallback still.
 */
package com.welvivel.app

data class SeriesEpisodeRow(
    val episode: Episode,
    val progress: Float?,
    val watched: Boolean,
    val fallbackImage: String?
)
