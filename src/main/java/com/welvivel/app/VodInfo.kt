/*
 * Turns a film-info JSON response into a VodInfo. Fields come from the "info" object, and a film
 * name from "movie_data" or "info" serves as a fallback for the year. Missing objects become empty
 * ones, so every field simply ends up null.
 */
package com.welvivel.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Uitgelezen metadata voor één film.
 * Alle velden optioneel.
 */
data class VodInfo(
    val plot: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val durationMin: Int? = null,
    val rating: Double? = null,
    val poster: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val backdrop: String? = null,
    val trailer: String? = null,
) {
    companion object {
        fun parse(json: JSONObject): VodInfo {
            val info = json.optJSONObject("info") ?: JSONObject()
            val movie = json.optJSONObject("movie_data") ?: JSONObject()
            // The name from movie_data wins unless it is blank.
            val name = movie.optString("name").takeIf { it.isNotBlank() } ?: info.optString("name")
            // Returns text only for plain values. Nested objects, arrays, JSON null and the texts
            // "", "null" and "0" give null; for example, "0" becomes null, which moves to the next
            // fallback.
            fun s(k: String) = info.opt(k)
                ?.takeIf { it != JSONObject.NULL && it !is JSONObject && it !is JSONArray }
                ?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != "0" }
            // Each field tries its keys in order; for example, plot falls back to description, and
            // poster falls back to movie_image.
            return VodInfo(
                plot = s("plot") ?: s("description"),
                genre = s("genre"),
                year = VodMeta.year(info.opt("year"), name, info.opt("releasedate") ?: info.opt("release_date")),
                durationMin = VodMeta.durationMinutes(
                    info.opt("duration_secs"), info.opt("duration"),
                    info.opt("episode_run_time").let { if (VodMeta.number(it) == 0.0) null else it }
                        ?: info.opt("runtime"),
                ),
                rating = VodMeta.rating(info.opt("rating"), info.opt("rating_5based")),
                poster = s("cover_big") ?: s("movie_image"),
                director = s("director"),
                cast = s("cast") ?: s("actors"),
                backdrop = VodMeta.firstImage(info.opt("backdrop_path")),
                trailer = VodMeta.trailerUrl(s("youtube_trailer") ?: s("trailer")),
            )
        }
    }
}
