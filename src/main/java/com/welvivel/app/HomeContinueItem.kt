package com.welvivel.app

import android.content.Context
import android.content.Intent

/**
 * One "Continue watching" item, resolved once so the row can be built synchronously.
 *
 * A watched episode of a series resolves to the NEXT episode card when the loaded seasons
 * show one, else to a SERIES card that opens SeriesDetailActivity. Everything else keeps the
 * RESUME treatment with progress and time left. [wantsSeasons] tells the screen to load the
 * seasons of an episode entry first.
 */
class HomeContinueItem(
    val entry: WatchEntry,
    /** Loaded seasons for episode entries; null while still loading. */
    val seasons: Map<Int, List<Episode>>?
) {
    enum class Mode { RESUME, NEXT, SERIES }

    /** Episode keys only match the series CACHE by the episode id in the URL. */
    private val episodeId: String? = Epg.streamId(entry.url)

    /**
     * An episode without a series id is treated as plain media: always RESUME.
     */
    val isEpisode: Boolean = entry.kind == MediaKind.EPISODE && !entry.seriesId.isNullOrBlank()

    /** The episode we stand on (needs the cache); null while seasons aren't loaded. */
    val position: Pair<Int, Int>? =
        if (seasons != null && episodeId != null) HomeNext.find(seasons, episodeId) else null

    /** For a watched episode, the one that follows it; null otherwise or at the series end. */
    val next: Episode? =
        if (isEpisode && entry.watched && seasons != null && episodeId != null)
            HomeNext.next(seasons, episodeId) else null

    /**
     * A watched episode whose seasons haven't loaded also lands on SERIES. Once the seasons
     * arrive, a rebuilt item can turn NEXT.
     */
    val mode: Mode = when {
        !isEpisode || !entry.watched -> Mode.RESUME
        next != null -> Mode.NEXT
        else -> Mode.SERIES
    }

    /** True while an episode entry still waits for its seasons. */
    val wantsSeasons: Boolean get() = isEpisode && seasons == null

    /** One season's episodes as channels; null when the season is unknown or empty. */
    fun seasonList(context: Context, creds: Xtream.Credentials, season: Int): List<Channel>? {
        // An empty season gives null, not an empty list. Episodes without an image borrow the
        // entry's logo.
        return seasons?.get(season)?.ifEmpty { null }?.map {
            Channel(
                it.title,
                Xtream.episodeUrl(creds, it),
                context.getString(R.string.list_season, it.season),
                it.image ?: entry.logo
            )
        }
    }

    /**
     * A blank series name falls back to the entry title.
     */
    val seriesTitle: String
        get() = DisplayName.media((entry.seriesName ?: entry.title).ifBlank { entry.title }, dropYear = true)

    fun title(): String =
        if (isEpisode) seriesTitle else DisplayName.media(entry.title, dropYear = true)

    fun episodeLabel(): String? = position?.let { (season, idx) ->
        seasons?.get(season)?.getOrNull(idx)?.let { HomeNext.label(it.season, it.episode) }
    }

    /** The line under the title: mode copy (next/series) or the usual "S1:E2 · N min left". */
    fun subtitle(context: Context): String? {
        val mins = HomeNext.minutesLeft(entry.positionMs, entry.durationMs)
            ?.let { context.resources.getQuantityString(R.plurals.home_minutes_left, it, it) }
        return when (mode) {
            // NEXT is only chosen when next is non-null.
            Mode.NEXT -> context.getString(R.string.home_next_episode, HomeNext.label(next!!.season, next.episode))
            Mode.SERIES -> context.getString(R.string.home_continue_with, seriesTitle)
            // For an episode, the badge comes first, else its own title unless it repeats the
            // series title, e.g. "S1:E2 · 12 min left". If nothing is left, the result is null and
            // the line is hidden.
            Mode.RESUME ->
                listOfNotNull(if (isEpisode) episodeLabel() ?: entry.title.takeIf { it != seriesTitle } else null, mins)
                    .joinToString(" · ").ifBlank { null }
        }
    }

    /** Progress is shown only in RESUME mode. */
    fun progress(): Float? = if (mode == Mode.RESUME) entry.progress else null

    /** Key that changes whenever the card's visible state does, so unchanged items skip re-binding. */
    fun signature(): String =
        "${entry.key}|$mode|${((entry.progress ?: 0f) * 100).toInt()}|${next?.id}|${position != null}"

    /**
     * The series detail opener. The logo comes from the loaded series catalog, falling back
     * to the entry's own logo.
     */
    fun seriesIntent(context: Context): Intent {
        // Null while the series catalog isn't loaded, which leaves the entry's logo.
        val series = MediaCache.series
        val logo = series?.firstOrNull { it.id == entry.seriesId }?.logo ?: entry.logo
        return Intent(context, SeriesDetailActivity::class.java)
            .putExtra(SeriesDetailActivity.EXTRA_ID, entry.seriesId)
            .putExtra(SeriesDetailActivity.EXTRA_NAME, entry.seriesName ?: entry.title)
            .putExtra(SeriesDetailActivity.EXTRA_LOGO, logo)
    }
}
