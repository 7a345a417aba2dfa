/*
 * Builds the home screen from watch history, favourites, reminders and the disk caches, and starts
 * playback or other screens from it. refreshRows reads everything into a HomeData on IO through
 * loadData and binds it to the rows on the main thread. It then fetches missing series seasons in
 * parallel and rebinds only the continue row. The seasons map outlives each load, so later reloads
 * resolve episodes at once. continueSig stops an unchanged continue row from being rebuilt, and
 * loadJob keeps one load at a time. Menu actions write to WatchStore on IO before a forced
 * refresh, and live playback builds its zap list on IO first.
 */
package com.welvivel.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/** Hoofdmenu (launcher): navigatie naar elk scherm plus de rijen verder kijken, favorieten en herinneringen. */
class HomeActivity : AppCompatActivity() {

    /** Everything the rows show, read off the main thread by [loadData]. */
    class HomeData(
        val creds: Xtream.Credentials?,
        val continueItems: List<HomeContinueItem>,
        val movies: List<Channel>,
        val series: List<Series>,
        val live: List<Channel>,
        val lastLive: WatchEntry?,
        val reminders: List<Reminder>,
        val trial: String,
    )

    /** Seasons per series id, filled by [loadSeasons] so reloads resolve NEXT at once. */
    private val seasons = ConcurrentHashMap<String, Map<Int, List<Episode>>>()
    /**
     * Set once in onCreate and passed to every card factory, so each card gets its TV variant; it
     * also decides whether start focus is placed.
     */
    private var tv = false
    /**
     * The most recent row load. A non-forced refresh leaves an active one running, and a forced
     * refresh cancels it before starting another.
     */
    private var loadJob: Job? = null
    /**
     * Signatures of the continue cards last bound. Null forces the next bindContinue to rebuild,
     * which is why bind clears it before every full bind.
     */
    private var continueSig: List<String>? = null
    /**
     * Bound to lifecycleScope. It is only initialized once onCreate gets past the license gate, so
     * onResume uses it as that marker.
     */
    private lateinit var nowFetcher: NowOnTvFetcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails nothing is set up; onResume checks nowFetcher first.
        if (!License.gate(this)) return
        setContentView(R.layout.activity_home)
        AppLog.i("UI", "Hoofdmenu gestart")
        tv = TvMode.isTv(this)
        nowFetcher = NowOnTvFetcher(lifecycleScope)
        val dm = resources.displayMetrics
        // Hero height comes from HomeHero.heightPx, given the screen height, 260 dp and 180 dp in
        // pixels, and the orientation. At density 2.0 those sizes are 520 px and 360 px.
        findViewById<View>(R.id.homeHero).layoutParams.height = HomeHero.heightPx(
            dm.heightPixels, (260 * dm.density).toInt(), (180 * dm.density).toInt(),
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
        )
        // Each nav button opens its screen with a plain Intent and does not finish this activity,
        // so back returns here.
        nav(R.id.navLive, MainActivity::class.java)
        nav(R.id.navFilms, VodActivity::class.java)
        nav(R.id.navSeries, SeriesActivity::class.java)
        nav(R.id.navGuide, GuideActivity::class.java)
        nav(R.id.navSearch, SearchActivity::class.java)
        nav(R.id.navSettings, SettingsActivity::class.java)
        findViewById<View>(R.id.homeLastLive).setOnClickListener { playLastLive() }
        // On TV the live-TV nav button gets the initial focus.
        if (tv) ListUi.tvStartFocus(this) { findViewById(R.id.navLive) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including the first one after onCreate, so the rows
        // pick up progress saved elsewhere. The call is not forced, so a load that is already
        // running is reused.
        if (::nowFetcher.isInitialized) refreshRows(false)
    }

    private fun nav(id: Int, screen: Class<*>) =
        findViewById<View>(id).setOnClickListener { startActivity(Intent(this, screen)) }

    /** Reloads all rows; [force] cancels a load in flight, otherwise a running load is kept. */
    fun refreshRows(force: Boolean) {
        // Example: two quick resumes start only one load. A forced call after a write replaces the
        // running load, so that load can no longer bind data read before the write.
        if (!force && loadJob?.isActive == true) return
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // loadData blocks on prefs and disk, so it runs on IO. A failure gives null, and the
            // launch then ends without touching the rows.
            val d = withContext(Dispatchers.IO) {
                // Catches any Throwable, not just exceptions. Only the class name is logged.
                try {
                    loadData()
                } catch (e: Throwable) {
                    AppLog.w("UI", "Hoofdmenu laden mislukt: ${e.javaClass.simpleName}")
                    null
                }
            } ?: return@launch
            // The rows are bound first with whatever seasons are already in the seasons map, so
            // the screen fills before any network fetch.
            bind(d)
            // Seasons can only be fetched with credentials; without them the continue row stays as
            // it was just bound.
            val creds = d.creds ?: return@launch
            // Only items that want seasons and carry a series id are fetched. distinct avoids two
            // requests when one series appears twice.
            val ids = d.continueItems.filter { it.wantsSeasons }.mapNotNull { it.entry.seriesId }.distinct()
            if (ids.isEmpty()) return@launch
            val loaded = withContext(Dispatchers.IO) { loadSeasons(ids, creds) }
            if (loaded.isEmpty()) return@launch
            // Storing the seasons in the activity-level map lets the next loadData build items
            // with them straight away.
            seasons.putAll(loaded)
            // Items are rebuilt from the same entries with the seasons now known. bindContinue's
            // signature check skips the redraw when no card looks different.
            bindContinue(d.continueItems.map { HomeContinueItem(it.entry, it.entry.seriesId?.let(seasons::get)) }, creds)
        }
    }

    /** Blocking: prefs, watch history and the disk caches. Run on IO (see [refreshRows]). */
    fun loadData(): HomeData {
        // May be null; it is passed on through HomeData, and every user of it checks for null.
        val creds = Xtream.fromPrefs(this)
        // Adult items are hidden by default when the setting was never saved.
        val hideAdult = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("hide_adult", true)
        val keys = Favorites(this).allKeys()
        val store = WatchStore(this)
        val hiddenVod = HiddenCategories.get(this, HiddenCategories.Section.VOD)
        val hiddenSeries = HiddenCategories.get(this, HiddenCategories.Section.SERIES)
        // Favourite movies are taken from the disk cache by stream key. A movie is dropped when it
        // is adult and hiding is on, or when its group is hidden. With no cache the row is empty.
        val movies = HomeFavorites.pick(MediaCache.readVod(this).orEmpty(), HomeFavorites.movieKeys(keys),
            { StreamKey.of(it.url) }, { hideAdult && it.adult || it.group in hiddenVod })
        val series = HomeFavorites.pick(MediaCache.readSeries(this).orEmpty(), HomeFavorites.seriesIds(keys),
            { it.id }, { hideAdult && it.adult || it.group in hiddenSeries })
        // The live channel list is only built when at least one live favourite exists, so
        // otherwise neither channel source is read.
        val live = if (NowOnTv.hasLiveFavorite(keys)) NowOnTv.favoriteChannels(liveAll(), { StreamKey.of(it.url) in keys })
        else emptyList()
        val last = store.lastLive()
        // Published on a shared object. bind decides the button's visibility from this key, not
        // from d.lastLive.
        HomeLastLiveShortcut.lastKey = last?.key
        return HomeData(
            creds,
            store.continueRow(15).map { HomeContinueItem(it, it.seriesId?.let(seasons::get)) },
            movies, series, live, last, upcomingReminders(), License.trialSuffix(this),
        )
    }

    /** Loads the next three upcoming reminders; empty when reading them fails. */
    private fun upcomingReminders(): List<Reminder> = try {
        Reminders(this).upcoming(ReminderMath.MAX_HOME)
    } catch (t: Throwable) {
        emptyList()
    }

    /**
     * Haalt de seizoensdata van meerdere series parallel op.
     * Series zonder seizoensdata worden overgeslagen.
     * One async per id, so a failing lookup cancels its siblings.
     * Duplicate ids are fetched twice, but the map keeps one entry.
     */
    private suspend fun loadSeasons(wanted: List<String>, creds: Xtream.Credentials): Map<String, Map<Int, List<Episode>>> =
        coroutineScope {
            // Results keep the order of wanted. Pairs whose lookup returned null are dropped, so
            // the map only holds series that have seasons.
            wanted.map { sid ->
                async { sid to HomeSeriesCache.get(creds, sid) }
            }.awaitAll()
                .mapNotNull { (sid, seasons) -> seasons?.let { sid to it } }
                .toMap()
        }

    /**
     * The in-memory channel list is preferred. When it is empty the disk cache is read, and with
     * neither the result is an empty list.
     */
    private fun liveAll(): List<Channel> = ChannelStore.all.ifEmpty { ChannelSource.readCache(this).orEmpty() }

    /** Blocking zap band for a live channel: its favourites, else the full list. */
    fun zapListFor(ch: Channel): Pair<List<Channel>, Int> {
        val all = liveAll()
        // The favourite band is built with Favorites.isFavorite over the whole list. HomeZap uses
        // that band only when it contains ch, otherwise the full list.
        return HomeZap.listFor(ch, NowOnTv.favoriteChannels(all, Favorites(this)::isFavorite, 500), all)
    }

    private fun bind(d: HomeData) {
        findViewById<TextView>(R.id.homeTrial).apply { text = d.trial; isVisible = d.trial.isNotEmpty() }
        findViewById<Button>(R.id.homeLastLive).apply {
            // The text falls back to an empty title when lastLive is null, although visibility
            // depends only on the stored key.
            isVisible = HomeLastLiveShortcut.lastKey != null
            text = getString(R.string.home_last_live, d.lastLive?.title.orEmpty())
        }
        // Cleared so that a full bind always rebuilds the continue row, even when its signature is
        // unchanged.
        continueSig = null
        bindContinue(d.continueItems, d.creds)
        // Live cards also start a now-playing lookup for their channel (see liveCard).
        fill(R.id.homeLiveRow, d.live) { row, ch -> liveCard(row, ch, d.creds) }
        fill(R.id.homeMoviesRow, d.movies) { row, ch ->
            posterCard(row, StreamKey.of(ch.url), ch.name, ch.group, ch.logo) {
                // The player receives the whole favourite movie list and the position of the
                // clicked movie in it.
                PlayerLauncher.open(this, d.movies, d.movies.indexOf(ch))
            }
        }
        fill(R.id.homeSeriesRow, d.series) { row, s ->
            posterCard(row, StreamKey.series(s.id), s.name, s.group, s.logo) {
                startActivity(SeriesDetailActivity.intent(this, s))
            }
        }
        fill(R.id.homeRemindersRow, d.reminders) { row, r ->
            HomeCard.channel(row, tv).apply {
                title.text = r.title
                setSub(r.channelName + " · " + ReminderFormat.dayAndTime(this@HomeActivity, r.startEpoch, System.currentTimeMillis()))
                setKey("reminder:" + r.id)
                HomeCard.loadLogo(image, r.channelLogo)
                root.setOnClickListener {
                    // The stored channel URL is combined with the current credentials. The channel
                    // then goes through the same zap-list path as the live cards.
                    playLive(Channel(r.channelName, StreamKey.withCredentials(r.channelUrl, d.creds), r.channelGroup, r.channelLogo))
                }
            }.root
        }
    }

    /** Rebinds the continue row only when a card's visible state changed ([HomeContinueItem.signature]). */
    private fun bindContinue(items: List<HomeContinueItem>, creds: Xtream.Credentials?) {
        // Example: if one episode's progress changes, its signature differs and the whole row is
        // rebuilt. Identical signatures leave the views untouched, and any focus inside them stays
        // where it was.
        val sig = items.map { it.signature() }
        if (sig == continueSig) return
        continueSig = sig
        fill(R.id.homeContinueRow, items) { row, item ->
            HomeCard.poster(row, tv).apply {
                title.text = item.title()
                setSub(item.subtitle(this@HomeActivity))
                setProgress(item.progress())
                setKey(item.entry.key)
                HomeCard.loadPoster(image, item.entry.logo)
                root.setOnClickListener { playContinue(item, creds) }
                // Only continue cards show the overflow button; a long-press opens the same menu.
                more.isVisible = true
                more.setOnClickListener { continueMenu(it, item.entry, creds) }
                root.setOnLongClickListener { continueMenu(it, item.entry, creds); true }
            }.root
        }
    }

    private fun posterCard(row: ViewGroup, key: String, name: String, group: String?, logo: String?, click: () -> Unit) =
        HomeCard.poster(row, tv).apply {
            // The year is dropped from titles. The key also acts as the focus key that fill
            // restores.
            title.text = DisplayName.media(name, dropYear = true)
            setSub(group)
            setKey(key)
            HomeCard.loadPoster(image, logo)
            root.setOnClickListener { click() }
        }.root

    /**
     * The subtitle starts from cached EPG data and is redrawn when the fetcher returns a non-empty
     * schedule. An empty result keeps what was shown.
     */
    private fun liveCard(row: ViewGroup, ch: Channel, creds: Xtream.Credentials?): View {
        val card = HomeCard.channel(row, tv)
        card.title.text = ch.name
        card.setKey(StreamKey.of(ch.url))
        HomeCard.loadLogo(card.image, ch.logo)
        card.root.setOnClickListener { playLive(ch) }
        // When no stream id can be taken from the URL, the card shows only the group, with no
        // progress.
        val id = Epg.streamId(ch.url)
        fun showNow(entries: List<Epg.Entry>?) {
            val now = entries?.let { NowOnTv.current(it, System.currentTimeMillis()) }
            // Shows the current programme when it has a non-blank title, otherwise the channel
            // group. Progress is null when there is no current programme.
            card.setSub(now?.title?.takeIf { it.isNotBlank() }?.let { getString(R.string.home_now_line, it) } ?: ch.group)
            card.setProgress(now?.let { NowOnTv.progress(it.startEpoch, it.endEpoch, System.currentTimeMillis()) })
        }
        showNow(id?.let(EpgCache::get))
        // A fetch is only requested when both a stream id and credentials exist.
        if (id != null && creds != null) nowFetcher.request(creds, id) { if (it.isNotEmpty()) showNow(it) }
        return card.root
    }

    /** Replaces a row's cards; the section hides when empty and focus returns to the same key. */
    private fun <T> fill(rowId: Int, items: List<T>, card: (ViewGroup, T) -> View) {
        val row = findViewById<ViewGroup>(rowId)
        // The focused card's key is read before the views are removed. Afterwards the first card
        // with the same key takes focus again, even if its position moved.
        val focusKey = row.findFocus()?.getTag(R.id.home_focus_key)
        row.removeAllViews()
        items.forEach { row.addView(card(row, it)) }
        (row.parent.parent as View).isVisible = items.isNotEmpty()
        row.children.firstOrNull { focusKey != null && it.getTag(R.id.home_focus_key) == focusKey }?.requestFocus()
    }

    private fun playContinue(item: HomeContinueItem, creds: Xtream.Credentials?) {
        val e = item.entry
        // Three cases. A SERIES-mode item opens the series screen. A non-episode, or a missing
        // account, plays the single entry from its saved position. Only an episode with
        // credentials resolves a season list.
        if (item.mode == HomeContinueItem.Mode.SERIES) return startActivity(item.seriesIntent(this))
        if (!item.isEpisode || creds == null) return PlayerLauncher.open(this, listOf(e.toChannel(creds)), 0, startMs = e.resumeMs)
        lifecycleScope.launch {
            // Seasons that failed to load with the row are asked for once more on the click.
            val full = if (item.seasons != null) item
            // The cache lookup runs on IO; a null from the cache is kept.
            else HomeContinueItem(e, withContext(Dispatchers.IO) { HomeSeriesCache.get(creds, e.seriesId!!) })
            val next = full.next
            // With a next episode, its position is looked up in the seasons by id; otherwise the
            // item's own position is used. at.first selects the season list and at.second is the
            // start index in it.
            val at = if (next != null) full.seasons?.let { HomeNext.find(it, next.id) } else full.position
            val list = at?.let { full.seasonList(this@HomeActivity, creds, it.first) }
            // Without a resolved position or list, the entry plays alone from its resume point.
            // When a next episode is started, -1 is passed instead of the resume point.
            if (at == null || list == null) PlayerLauncher.open(this@HomeActivity, listOf(e.toChannel(creds)), 0,
                e.seriesId, e.seriesName, e.resumeMs)
            else PlayerLauncher.open(this@HomeActivity, list, at.second, e.seriesId, e.seriesName,
                if (next != null) -1L else e.resumeMs)
        }
    }

    private fun continueMenu(anchor: View, entry: WatchEntry, creds: Xtream.Credentials?) {
        PopupMenu(this, anchor).apply {
            // Mark watched is always offered. The ids 1 and 2 only tag the two entries.
            menu.add(0, 1, 0, R.string.home_action_mark_watched).setOnMenuItemClickListener {
                lifecycleScope.launch { markWatched(entry) }; true
            }
            // The undo of a removal needs credentials to rebuild the channel.
            if (creds != null) menu.add(0, 2, 1, R.string.home_action_remove_continue).setOnMenuItemClickListener {
                lifecycleScope.launch { removeFromContinue(entry, creds) }; true
            }
        }.show()
    }

    /** Marks the entry watched, refreshes the rows, then offers an undo that saves its position again. */
    private suspend fun markWatched(entry: WatchEntry) {
        // The refresh below waits for this write, so the rows never show stale progress.
        withContext(Dispatchers.IO) { WatchStore(this@HomeActivity).markWatched(entry.key) }
        refreshWithUndo(R.string.home_marked_watched) {
            // Writes back the position and duration captured in the entry before it was marked.
            WatchStore(this).savePosition(entry.url, entry.positionMs, entry.durationMs)
        }
    }

    /**
     * Removes the entry from the continue row, refreshes the rows, then offers an undo through a
     * snackbar.
     */
    private suspend fun removeFromContinue(entry: WatchEntry, credentials: Xtream.Credentials) {
        withContext(Dispatchers.IO) { WatchStore(this@HomeActivity).remove(entry.key) }
        AppLog.i("UI", "Hoofdmenu: \"${entry.title}\" uit Verder kijken gehaald")
        // Credentials are held only so the undo can restore the entry; removal itself does not use them.
        refreshWithUndo(R.string.home_removed_continue) {
            val store = WatchStore(this)
            // These are two separate writes: first the channel record, then the position stored under
            // entry.url.
            store.record(entry.toChannel(credentials), entry.seriesId, entry.seriesName)
            store.savePosition(entry.url, entry.positionMs, entry.durationMs)
        }
    }

    /**
     * Refreshes the rows, then shows [text] with an undo: [undo] runs on IO, and the rows are
     * refreshed only after it has finished, so they include what it restored.
     */
    private fun refreshWithUndo(text: Int, undo: () -> Unit) {
        // Forced, so a load started before the write is cancelled and the rows show the change.
        refreshRows(true)
        // The snackbar appears at once; it does not wait for the refresh to finish.
        Snack.show(this, getString(text), getString(R.string.home_undo), onAction = {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { undo() }
                refreshRows(true)
            }
        })
    }

    /**
     * The zap list is built on IO because it may read the channel cache. The player only opens if
     * the activity is still alive when the list is ready.
     */
    private fun playLive(target: Channel) {
        lifecycleScope.launch {
            val (list, index) = withContext(Dispatchers.IO) {
                try {
                    zapListFor(target)
                } catch (e: Throwable) {
                    // If building the list fails, falls back to a single-channel list with the target at index
                    // 0.
                    listOf(target) to 0
                }
            }
            if (!isFinishing && !isDestroyed) PlayerLauncher.open(this@HomeActivity, list, index)
        }
    }

    /**
     * lastLive is read fresh from the store rather than from the bound data, so it includes
     * anything watched since the last refresh.
     */
    private fun playLastLive() {
        lifecycleScope.launch {
            // Any Throwable from the store, prefs or zap-list build gives null, as does nothing watched.
            val (list, index) = withContext(Dispatchers.IO) {
                try {
                    val last = WatchStore(this@HomeActivity).lastLive()
                    if (last == null) null
                    else zapListFor(last.toChannel(Xtream.fromPrefs(this@HomeActivity)))
                } catch (e: Throwable) {
                    null
                }
            } ?: return@launch
            if (!isFinishing && !isDestroyed) PlayerLauncher.open(this@HomeActivity, list, index)
        }
    }
}
