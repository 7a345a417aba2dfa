package com.welvivel.app

/**
 * Detail van een serie: seizoenen met hun afleveringen.
 */
data class SeriesDetail(
    val plot: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val cover: String? = null,
    val seasons: Map<Int, List<Episode>> = emptyMap(),
    val backdrop: String? = null,
    val trailer: String? = null,
    val director: String? = null, // regisseur (credits)
    val cast: String? = null      // hoofdrolspelers (credits)
)
