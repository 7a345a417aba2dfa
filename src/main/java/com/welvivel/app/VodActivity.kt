/*
 * Shows the film list on top of the shared list screen: this class supplies the film cache, the
 * server fetch, the sort fields, the card text and the click, play and menu actions. A fetch
 * stores the received added-times in a field, and the next cache save writes them out. On a click
 * the shown list is placed in VodNav before the detail page starts. The companion opens a page
 * with a poster transition, and other screens can call it too.
 */
package com.welvivel.app

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.app.ActivityOptionsCompat

/**
 * Vod (film)-lijst. De gemeenschappelijke lijstlogica komt uit [ListMediaActivity]; hier blijft
 * alleen het film-specifieke: de cache, het ophalen van de films, de film-kaartmeta (jaar/score)
 * en de detailpagina als primaire actie (Afspelen = direct de speler).
 *
 * Klik = filmdetailpagina, met de getoonde lijst gedeeld via [VodNav].
 */
class VodActivity : ListMediaActivity<Channel>() {

    override val scrollKey = "vod_list"
    override val hiddenSection = HiddenCategories.Section.VOD
    override val logTag = "Vod"
    override val screenName = "Films"
    override val titleRes = R.string.list_title_movies
    override val searchHintRes = R.string.list_search_movies_hint
    override val allLabelRes = R.string.list_cat_all_movies
    override val countPluralRes = R.plurals.list_count_movies
    override val loadingRes = R.string.list_status_movies_loading
    override val emptyRes = R.string.list_status_no_movies
    override val hasPlayButton = true

    /**
     * Passes both the adult flag and the group, so ListAdult can judge either one.
     */
    override fun adultOf(item: Channel) = ListAdult.isAdult(item.adult, item.group)

    /**
     * The stream key taken from the URL is the identity used for favorites, watch history and
     * added-times, so every lookup here goes through StreamKey.of.
     */
    override fun keyOf(item: Channel) = StreamKey.of(item.url)
    override fun nameOf(item: Channel) = item.name
    override fun groupOf(item: Channel) = item.group

    /**
     * The added-time is looked up by stream key in MediaCache.vodAdded, and the id is the numeric
     * stream id parsed from the URL.
     */
    override fun sortFieldsOf(item: Channel) = MediaSortFields(
        name = item.name,
        added = MediaCache.vodAdded[StreamKey.of(item.url)],
        id = MediaSort.numericId(Epg.streamId(item.url)),
        year = item.year,
        rating = item.rating,
    )

    // --- data ---
    override fun readCache() = MediaCache.readVod(this)

    // Cache blijft 6 uur vers.
    override fun cacheFresh() = MediaCache.vodFresh(this, 21_600_000L)

    /**
     * Written by fetch and read by saveCache; it is volatile because the two may run on different
     * threads. It stays null until a fetch has run.
     */
    @Volatile private var fetchedAdded: Map<String, Long>? = null
    /**
     * Returns only the films and keeps the added-times from the same response for the following
     * saveCache call.
     */
    override fun fetch(creds: Xtream.Credentials): List<Channel> {
        val (items, added) = Xtream.fetchVodWithAdded(creds)
        fetchedAdded = added
        return items
    }
    /**
     * Without a preceding fetch, the added-times already in MediaCache are saved again, so the
     * sort by date keeps its values.
     */
    override fun saveCache(list: List<Channel>) = MediaCache.saveVod(this, list, fetchedAdded ?: MediaCache.vodAdded)

    /**
     * Asks WatchStore for movie entries with a limit of 50 and keeps only their keys.
     */
    override fun recentKeys() = WatchStore(this).recent(MediaKind.MOVIE, 50).map { it.key }

    // --- kaart ---
    override fun entryFor(item: Channel, favKeys: Set<String>, watch: Map<String, WatchEntry>): MediaEntry {
        // Favorite and watch state are both looked up by the stream key. With no watch entry,
        // progress is null and watched is false.
        val k = StreamKey.of(item.url)
        val w = watch[k]
        return MediaEntry(
            title = DisplayName.media(item.name, item.year),
            subtitle = ListUi.metaLine(this, null, year = item.year, rating = item.rating),
            logo = item.logo,
            favorite = k in favKeys,
            progress = w?.progress,
            watched = w?.watched == true,
            playable = true,
        )
    }

    // --- gedrag: klik = detail, overflow-menu, en direct afspelen ---
    override fun onItemClick(list: List<Channel>, position: Int) {
        // An out-of-range position does nothing.
        val ch = list.getOrNull(position) ?: return
        AppLog.i("UI", "Filmdetail openen: \"${ch.name}\"")
        // Set before the detail page starts, so that page can use the same list the user saw.
        VodNav.list = list
        openWithPoster(this, VodDetailActivity.intent(this, ch), posterViewAt(position))
    }

    /**
     * Skips the detail page and hands the whole list plus the position to the player.
     */
    override fun onItemPlay(list: List<Channel>, position: Int) {
        val ch = list.getOrNull(position) ?: return
        AppLog.i("UI", "Film direct afspelen: \"${ch.name}\"")
        PlayerLauncher.open(this, list, position)
    }

    /** Menu-acties voor één film: afspelen/hervatten, details, favoriet, (on)bekeken en uit "verder kijken". */
    override fun contextActions(list: List<Channel>, position: Int, anchor: View): List<MediaSheet.Action> {
        // The watch entry decides the labels. For example, an entry that is not watched and has
        // resumeMs 120000 shows "resume"; no entry shows "play".
        val ch = list.getOrNull(position) ?: return emptyList()
        val key = StreamKey.of(ch.url)
        val watch = WatchStore(this).get(ch.url)
        val fav = favorites.isFavoriteKey(key)
        return buildList {
            add(MediaSheet.Action(
                R.drawable.media_ic_play,
                getString(if (watch != null && !watch.watched && watch.resumeMs > 0) R.string.media_resume else R.string.media_action_play),
            ) { onItemPlay(list, position) })
            add(MediaSheet.Action(R.drawable.media_ic_info, getString(R.string.media_action_details)) { onItemClick(list, position) })
            add(MediaSheet.Action(
                if (fav) R.drawable.ic_star_filled else R.drawable.ic_star_outline,
                getString(if (fav) R.string.media_action_fav_remove else R.string.media_action_fav_add),
            ) {
                // Finds the index by key in current rather than using position, because position
                // belongs to the list that was passed in.
                val idx = current.indexOfFirst { keyOf(it) == key }
                toggleFavorite(idx)
            })
            // Only one of mark watched or unwatched is offered, depending on the stored watched
            // flag.
            if (watch?.watched == true) add(MediaSheet.Action(
                R.drawable.media_ic_visibility_off, getString(R.string.media_action_mark_unwatched),
            ) { MediaActions.markUnwatched(this@VodActivity, anchor, ch) { refreshAfterChange() } })
            else add(MediaSheet.Action(R.drawable.media_ic_check, getString(R.string.media_action_mark_watched)) {
                MediaActions.markWatched(this@VodActivity, anchor, ch) { refreshAfterChange() }
            })
            // Only shown when a watch entry exists, since that entry is what gets removed.
            if (watch != null) add(MediaSheet.Action(
                R.drawable.media_ic_undo_history, getString(R.string.media_action_remove_continue),
            ) { MediaActions.removeFromContinue(this@VodActivity, anchor, listOf(watch)) { refreshAfterChange() } })
        }
    }

    companion object {
        /**
         * Opent de (detail)pagina. Buiten tv, met een gemeten poster, loopt de poster met een
         * gedeelde-element-transitie van de kaart naar dezelfde poster op de detailpagina;
         * anders wordt de pagina gewoon gestart.
         */
        fun openWithPoster(activity: Activity, intent: Intent, poster: View?) {
            // A width of 0 means the poster has not been laid out yet, so there is nothing to
            // animate from. On TV the page always opens plainly.
            if (poster != null && !TvMode.isTv(activity) && poster.width != 0) {
                // The card poster gets the shared name before the options are built, so it matches
                // the poster on the detail page.
                poster.transitionName = MediaTransition.POSTER
                val opts = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, poster, MediaTransition.POSTER)
                // The extra tells the opened page that a shared poster transition was started.
                activity.startActivity(intent.putExtra(MediaTransition.EXTRA_SHARED, true), opts.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }
    }
}
