/*
 * Supplies the generic list screen with series data: it gives the base class hooks to read the
 * series cache, judge its freshness, fetch through Xtream and save the result back. Each series is
 * identified by StreamKey.series(id), and that key ties together favorites, recent ordering and
 * the favorite toggle in the context sheet. A tap opens the series detail screen with a poster
 * transition. A long press builds a sheet of actions, and its contents depend on the episodes
 * WatchStore has recorded for that series.
 */
package com.welvivel.app

import android.app.Activity
import android.content.Context
import android.view.View

/**
 * Serielijst, met het seriesoverzicht als bron (apart cached).
 */
class SeriesActivity : ListMediaActivity<Series>() {
    override val scrollKey = "series_list"
    override val hiddenSection = HiddenCategories.Section.SERIES
    override val logTag = "Series"
    override val screenName = "Series"

    override val titleRes = R.string.list_title_series
    override val searchHintRes = R.string.list_search_series_hint
    override val allLabelRes = R.string.list_cat_all_series
    override val countPluralRes = R.plurals.list_count_series
    override val loadingRes = R.string.list_status_series_loading
    override val emptyRes = R.string.list_status_no_series

    override fun readCache() = MediaCache.readSeries(this)
    // Cache geldt 6 uur als vers.
    override fun cacheFresh() = MediaCache.seriesFresh(this, 21_600_000L)
    override fun fetch(creds: Xtream.Credentials) = Xtream.fetchSeries(creds)
    override fun saveCache(list: List<Series>) = MediaCache.saveSeries(this, list)

    override fun nameOf(item: Series) = item.name
    override fun groupOf(item: Series) = item.group
    override fun adultOf(item: Series) = ListAdult.isAdult(item.adult, item.group)
    override fun keyOf(item: Series) = StreamKey.series(item.id)

    override fun sortFieldsOf(item: Series) = MediaSortFields(
        name = item.name, added = item.added, id = MediaSort.numericId(item.id),
        year = item.year, rating = item.rating)

    /**
     * Derives recent series from the last 200 watched episodes and drops entries with a missing or
     * blank seriesId. Duplicates are removed, keeping the first occurrence, so watched episodes of
     * series 7, 7 and 3 give the keys for 7 and then 3.
     */
    override fun recentKeys(): List<String> = WatchStore(this)
        .recent(MediaKind.EPISODE, 200)
        .mapNotNull { it.seriesId?.takeIf { sid -> sid.isNotBlank() } }
        .distinct()
        .map { StreamKey.series(it) }

    override fun entryFor(item: Series, favKeys: Set<String>, watch: Map<String, WatchEntry>) =
        MediaEntry(
            title = DisplayName.media(item.name, item.year),
            subtitle = ListUi.metaLine(this, credit = null, year = item.year, rating = item.rating),
            logo = item.logo,
            favorite = StreamKey.series(item.id) in favKeys,
        )

    override fun onItemClick(list: List<Series>, position: Int) {
        // A position outside the list does nothing.
        val serie = list.getOrNull(position) ?: return
        AppLog.i("UI", "Serie openen: \"${serie.name}\"")
        VodActivity.openWithPoster(
            this, SeriesDetailActivity.intent(this, serie), posterViewAt(position)
        )
    }

    override fun contextActions(list: List<Series>, position: Int, anchor: View): List<MediaSheet.Action> {
        val serie = list.getOrNull(position) ?: return emptyList()
        val key = StreamKey.series(serie.id)
        val favorite = favorites.isFavoriteKey(key)
        // Watched episodes decide the first action's label (play or resume) and whether the
        // remove-from-continue action is added.
        val watchEps = WatchStore(this).episodesOf(serie.id)

        val items = mutableListOf<MediaSheet.Action>()
        items += MediaSheet.Action(R.drawable.media_ic_play,
            getString(if (watchEps.isEmpty()) R.string.media_action_play else R.string.media_resume)) {
            AppLog.i("UI", "Serie direct afspelen: \"${serie.name}\"")
            // The same detail intent as a tap, plus a flag asking the detail screen to start
            // playback.
            startActivity(SeriesDetailActivity.intent(this, serie)
                .putExtra(SeriesDetailActivity.EXTRA_AUTOPLAY, true))
        }
        items += MediaSheet.Action(R.drawable.media_ic_info,
            getString(R.string.media_action_details)) { onItemClick(list, position) }
        // The toggle looks up the index by key in current rather than reusing position, which
        // indexes list.
        items += MediaSheet.Action(
            if (favorite) R.drawable.ic_star_filled else R.drawable.ic_star_outline,
            getString(if (favorite) R.string.media_action_fav_remove else R.string.media_action_fav_add),
        ) { toggleFavorite(current.indexOfFirst { keyOf(it) == key }) }
        if (watchEps.isNotEmpty()) items += MediaSheet.Action(R.drawable.media_ic_undo_history,
            getString(R.string.media_action_remove_continue)) {
            // Once the episodes are removed, the callback refreshes the screen.
            MediaActions.removeFromContinue(this, anchor, watchEps) { refreshAfterChange() }
        }
        return items
    }
}
