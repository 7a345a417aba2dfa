/*
 * Shows the live TV channel list: it loads the playlist URL from the "settings" preferences, shows
 * a disk cache of the channels first, and fetches from the network only when forced, when the
 * cache has another source or age, or when nothing is cached. Each list goes through
 * applyChannels, which builds a ListIndex off the main thread. regroup then derives the category
 * groups from it, and scheduleFilter runs the filter for the selected category and search text.
 * Category positions are fixed: 0 all, 1 recent, 2 favorites, and from 3 on one entry per group.
 * Much of the code branches on whether index is null, meaning no list is on screen yet. onResume
 * rereads settings and refilters, and the cast session listener is registered only between onStart
 * and onStop.
 */
package com.welvivel.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** VLC's eigen User-Agent-string. */
const val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

class MainActivity : AppCompatActivity() {

    private lateinit var listSearch: EditText
    internal lateinit var statusView: TextView
    private lateinit var progressBar: ProgressBar
    internal lateinit var listView: RecyclerView
    internal lateinit var adapter: ChannelAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * Nullable because it is only created after License.gate passes; save/restore call it
     * null-safely.
     */
    private var sidebar: CompactSidebar? = null
    private lateinit var trialBanner: View
    /**
     * by lazy defers getSharedPreferences until first use, which comes after the Activity has a
     * context; a plain initializer would run during construction, before that.
     */
    internal val prefs: SharedPreferences by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    private lateinit var favorites: Favorites
    /** Scrollpositie van de zenderlijst, bewaard bij het draaien van het scherm. */
    internal val scrollMemory = ScrollMemory("main_list")
    /**
     * Switches the list area between loading, message and error states; loadPlaylist,
     * showNoPlaylist and showFavoritesEmpty all drive it.
     */
    internal lateinit var state: ListStateView
    /**
     * The URL most recently given to loadPlaylist; a change resets the EPG credentials there and,
     * in onResume, triggers a full reload.
     */
    private var loadedUrl: String? = null

    /** Alle zenders, vóór filtering. */
    private var allChannels: List<Channel> = emptyList()
    /**
     * Stays null until the first applyChannels; loadPlaylist shows the full-screen spinner,
     * messages and errors only while it is null, so a loaded list is never replaced by them.
     */
    private var index: ListIndex<Channel>? = null
    /**
     * Names of the visible groups in display order; category position i (3 or more) stands for
     * groups[i - CAT_FIRST_GROUP].
     */
    private var groups: List<String> = emptyList()
    private var groupCounts: Map<String, Int> = emptyMap()
    /**
     * Also set from saved state and from StartCategory; rebuildCategories resets it to CAT_ALL
     * when it points past the last group.
     */
    private var selectedCategory: Int = CAT_ALL
    /**
     * onRestoreInstanceState sets it too, so a rotated screen keeps its explicit category instead
     * of the start preference.
     */
    private var startApplied = false                        // de startcategorie is eenmalig toegepast
    private var searchQuery: String = ""
    /**
     * hideAdult and sortAz mirror the "hide_adult" and "sort_az" preferences; onResume rereads
     * both and refilters if either changed.
     */
    private var hideAdult: Boolean = true
    private var sortAz: Boolean = false
    /**
     * Older list of channel URLs, newest first, stored as one string joined with "|||" under
     * "recent_urls".
     */
    private var recent: MutableList<String> = mutableListOf()
    /** Recent gekeken (per stream-sleutel): de inhoud van categorie 1 ("Recent"). */
    internal var recentKeys: List<String> = emptyList()

    /**
     * Each scheduleFilter cancels this job first, so only the filter for the newest inputs can
     * finish.
     */
    private var filterJob: Job? = null
    private var loadJob: Job? = null
    /**
     * Stays null when the cast button is hidden or getSharedInstance fails; every use goes through
     * ?. so the list works without casting.
     */
    private var castContext: CastContext? = null

    /** De zenders die nu in de lijst staan; de wachtrij voor de speler. */
    internal var currentList: List<Channel> = emptyList()
    /** De stream-sleutel van de laatst live gekeken zender (null = nog niets). */
    private var lastLiveKey: String? = null
    /** De zender die geopend werd; na terugkeer uit de speler krijgt die rij de focus. */
    private var focusKeyAfterPlayer: String? = null
    /**
     * The first onResume comes right after onCreate, which has just read the settings, so the
     * reread at the end of onResume is skipped once.
     */
    private var resumedOnce = false
    internal var tvStartFocusDone = false

    /** Ververst elke minuut de "nu"-regels in de lijst. */
    private val nowRefreshRunnable = object : Runnable {
        // Refreshes every row only when the adapter exists and has rows, then posts itself again
        // 60000 ms later; it keeps repeating until onStop removes it from the view's queue.
        override fun run() {
            if (this@MainActivity::adapter.isInitialized && adapter.itemCount > 0) adapter.refreshAll()
            listView.postDelayed(this, 60000L)
        }
    }

    internal fun firstRowViewForTv(): View? {
        // Picks the row where TV focus starts: the next item position counted from the later of
        // the first visible position and the first item position. It scrolls that row to the top
        // and returns its view, or null when there is no such position or the holder is not laid
        // out yet, since findViewHolderForAdapterPosition returns null then.
        val manager = listView.layoutManager as? LinearLayoutManager ?: return null
        val first = adapter.firstItemPosition()
        if (first < 0) return null
        val next = adapter.nextItemPosition(maxOf(manager.findFirstVisibleItemPosition(), first))
        if (next < 0) return null
        manager.scrollToPositionWithOffset(next, 0)
        return listView.findViewHolderForAdapterPosition(next)?.itemView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails, onCreate returns before setContentView, so all lateinit views stay
        // unset; that is why onStart, onStop, onResume and the save/restore methods first check
        // ::listView.isInitialized.
        if (!License.gate(this)) return
        setContentView(R.layout.activity_main)
        AppLog.i("UI", "Hoofdscherm gestart")

        listSearch = findViewById(R.id.listSearch)
        listSearch.setHint(R.string.list_search_channel_hint)
        statusView = findViewById(R.id.status)
        progressBar = findViewById(R.id.progress)
        listView = findViewById(R.id.list)
        ListUi.tvForwardListFocus(listView)
        trialBanner = findViewById(R.id.trialBanner)
        state = ListStateView(this)
        updateTrialBanner()

        favorites = Favorites(this)
        // Recent URLs and the two filter flags are read before the adapters are built, because
        // regroup and scheduleFilter read hideAdult and sortAz.
        recent = loadRecent()
        hideAdult = prefs.getBoolean("hide_adult", true)
        sortAz = prefs.getBoolean("sort_az", false)

        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener { openSettings() }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        // force = true skips the 30-minute freshness check in loadPlaylist; without a saved URL
        // the button opens settings instead.
        findViewById<ImageButton>(R.id.refreshButton).setOnClickListener {
            val url = prefs.getString("playlist_url", null)
            if (!url.isNullOrEmpty()) {
                AppLog.i("UI", "Live TV: verversen")
                loadPlaylist(url, force = true)
            } else openSettings()
        }
        findViewById<View>(R.id.trialAction).setOnClickListener { openUnlock() }
        findViewById<View>(R.id.trialClose).setOnClickListener {
            // Stores today's day value; updateTrialBanner passes it as dismissedDay, so the banner
            // stays hidden for the rest of that day.
            prefs.edit().putLong(
                PREF_BANNER_DISMISSED,
                PolishTrialBanner.today(),
            ).apply()
            AppLog.i("Lic", "Proefbanner weggeklikt voor vandaag")
            Motion.disappear(trialBanner)
            // The clicked close button disappears with the banner, so on TV focus is moved to the
            // first list row.
            if (TvMode.isTv(this)) ListUi.tvStartFocus(this) { firstRowViewForTv() }
        }

        sidebar = CompactSidebar(
            this,
            findViewById<View>(R.id.categoryPane),
            findViewById<ImageButton>(R.id.listCategoryToggle),
        )

        // The three callbacks open the long-press menu, open the category manager and select a
        // category.
        categoryAdapter = CategoryAdapter(
            { askCategoryMenu(it) },
            { CategoryManagerActivity.open(this, HiddenCategories.Section.LIVE) },
            { pickCategory(it) },
        )
        val castButton = findViewById<MediaRouteButton>(R.id.castButton)
        // When hideCastButton reports the button hidden, the Cast framework is never touched; if
        // getSharedInstance or the button setup throws, the button is hidden.
        val noCast = TvMode.hideCastButton(this, castButton)
        if (noCast) AppLog.i("Cast", "Tv: cast-knop verborgen (Live TV)")
        if (!noCast) runCatching {
            castContext = CastContext.getSharedInstance(this)
            CastButtonFactory.setUpMediaRouteButton(this, castButton)
            CastIntro.attach(this, castButton)
        }.onFailure { castButton.visibility = View.GONE }

        val categoryList = findViewById<RecyclerView>(R.id.categoryList)
        categoryList.layoutManager = LinearLayoutManager(this)
        categoryList.adapter = categoryAdapter
        // index is still null here, so this shows only the three fixed categories with blank
        // counts; the real groups appear after applyChannels.
        rebuildCategories()

        // The last callback marks the row whose URL has the same stream key as lastLiveKey, the
        // channel most recently watched live.
        adapter = ChannelAdapter(
            { openPlayer(it) },
            { favorites.isFavorite(it) },
            { channel, row -> toggleFavorite(channel, row) },
            { nowLineFor(it) },
            { onVisibleChannel(it) },
            { nowProgressFor(it) },
            { nextLineFor(it) },
            { lastLiveKey != null && StreamKey.of(it.url) == lastLiveKey },
        )
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        // Typing schedules a filter 200 ms later, and each new query cancels the pending one; a
        // callback with an unchanged query is ignored.
        ListUi.setupSearch(listSearch, findViewById<View>(R.id.listSearchClear)) { query ->
            if (query != searchQuery) {
                searchQuery = query
                scheduleFilter(200L)
            }
        }
        ListUi.hideKeyboardOnScroll(listView, listSearch)
        VoiceSearch(this).attach(listSearch, findViewById<View>(R.id.listSearchVoice))

        val url = prefs.getString("playlist_url", null)
        if (!url.isNullOrEmpty()) loadPlaylist(url, false) else showNoPlaylist()
    }

    private fun pickCategory(i: Int) {
        // Choosing the current category again only updates the selection highlight and closes the
        // sidebar, without filtering again.
        if (i != selectedCategory) {
            selectedCategory = i
            AppLog.i("UI", "Categorie: " + (categoryTitles().getOrNull(i) ?: i.toString()))
            StartCategory.rememberLast(this, StartCategory.keyAt(i, groups))
            maybeShowStartHint()
            // searchQuery is cleared before setText, so if the search listener reports the cleared
            // text it matches searchQuery and schedules no second filter.
            if (searchQuery.isNotEmpty()) {
                searchQuery = ""
                listSearch.setText("")
            }
            scheduleFilter(0)
        }
        categoryAdapter.setSelected(i)
        sidebar?.onChosen()
    }

    private fun showNoPlaylist() {
        statusView.text = ""
        state.showMessage(
            message = getString(R.string.list_status_set_playlist_url),
            actionLabel = getString(R.string.list_open_settings),
            onAction = { openSettings() },
        )
    }

    private fun loadPlaylist(url: String, force: Boolean = false) {
        // An empty URL only shows a snackbar; nothing is cancelled or reset.
        if (url.isEmpty()) {
            Snack.show(this, getString(R.string.list_toast_enter_playlist)); return
        }
        if (url != loadedUrl) EpgLoader.resetCreds()
        loadedUrl = url
        // Cancels an earlier load, so a slower older fetch cannot overwrite the list of this one.
        loadJob?.cancel()
        state.hideError()
        progressBar.visibility = View.VISIBLE
        // When a list is already on screen, a refresh shows only the small progress bar and keeps
        // the list visible.
        if (index == null) {
            state.showLoading(true)
            statusView.text = getString(R.string.list_status_playlist_loading)
        }
        val started = SystemClock.elapsedRealtime()
        AppLog.i("Playlist", "Laden gestart: " + AppLog.sanitizeUrl(url) +
            (if (force) " (verversen)" else ""))
        loadJob = lifecycleScope.launch {
            val src = prefs.getString(PREF_CACHE_SRC, null)
            // fresh is true when the stored source tag equals cacheTag(url), the hex hashCode of
            // the trimmed URL; a URL differing only in leading or trailing spaces gets the same
            // tag.
            val fresh = src == cacheTag(url)

            // The disk cache is read only on the first load; later loads keep the list already
            // shown.
            if (index == null) {
                val cached = withContext(Dispatchers.IO) { loadCachedChannels(src, fresh) }
                if (!cached.isNullOrEmpty()) {
                    applyChannels(cached)
                    statusView.text = resources.getQuantityString(R.plurals.list_status_saved_list, cached.size, cached.size)
                    AppLog.i("Playlist", "Cache gebruikt: " + cached.size + " zenders")
                }
            }

            // Een verse cache van dezelfde bron staat al in beeld: niet opnieuw ophalen.
            val showingList = index != null
            val age = withContext(Dispatchers.IO) { cacheAgeMs() }
            // Skips the network only when not forced, the cache belongs to this URL, a list is
            // shown and the cache is younger than LIVE_FRESH_MS. Example: a 10-minute-old cache
            // gives 600000 < 1800000, so no fetch; a negative age fails 0 <= age and fetches.
            if (!force && fresh && showingList && 0 <= age && age < LIVE_FRESH_MS) {
                progressBar.visibility = View.GONE
                state.showLoading(false)
                AppLog.i("Playlist", "Cache is " + (age / 60000) + " min oud: niet opnieuw opgehaald")
                return@launch
            }

            // Network loading runs on the IO dispatcher; the Result carries either the channels or
            // the error.
            val result = withContext(Dispatchers.IO) { loadChannelsFromUrl(url) }
            progressBar.visibility = View.GONE
            state.showLoading(false)
            result.onSuccess { channels ->
                if (channels.isEmpty()) {
                    // An empty playlist replaces the screen with a retry message only when nothing
                    // is shown; an existing list stays.
                    AppLog.w("Playlist", "Geen zenders gevonden in de playlist")
                    if (index == null) {
                        statusView.text = ""
                        state.showMessage(
                            message = getString(R.string.list_status_no_channels),
                            actionLabel = getString(R.string.common_retry),
                            onAction = { loadPlaylist(url, force = true) },
                        )
                    }
                } else {
                    // The cache and its source tag are written before the new list is applied, so
                    // the next start reads a cache tagged with this URL.
                    withContext(Dispatchers.IO) { saveChannelsCache(channels, url) }
                    applyChannels(channels)
                    statusView.text = resources.getQuantityString(R.plurals.list_status_channels_loaded, channels.size, channels.size)
                    AppLog.i("Playlist", channels.size.toString() + " zenders geladen in " +
                        (SystemClock.elapsedRealtime() - started) + "ms")
                }
            }.onFailure { error ->
                val err = ListErrors.classify(error, ListUi.isOnline(this@MainActivity))
                AppLog.e("Playlist", "Laden mislukt: " + err.kind + " (" + (err.detail ?: "-") + ")")
                if (index == null) {
                    statusView.text = ""
                    ListUi.showLoadError(this@MainActivity, state, err) { loadPlaylist(url, force = true) }
                } else {
                    statusView.text =
                        if (ListErrors.isAccountProblem(err.kind)) ListUi.errorMessage(this@MainActivity, err)
                        else getString(R.string.list_status_offline)
                }
            }
        }
    }

    /** Verwerkt een opgehaalde lijst; de index wordt op Default gebouwd. */
    private suspend fun applyChannels(channels: List<Channel>) {
        // channels == allChannels uses List equality, element by element, so a refetch with
        // identical content only refreshes the status count and skips rebuilding the index.
        if (index != null && channels == allChannels) {
            statusView.text = resources.getQuantityString(R.plurals.list_count_channels, currentList.size, currentList.size)
            return
        }
        val started = SystemClock.elapsedRealtime()
        // The index is built on the Default dispatcher; the fields are assigned afterwards on the
        // main thread, so the UI never sees a half-built index.
        val built = withContext(Dispatchers.Default) { applyChannelsIndex(channels) }
        allChannels = channels
        index = built
        ChannelStore.all = channels
        // regroup must come before scheduleFilter, because the filter reads groups and the
        // corrected selectedCategory.
        regroup()
        scheduleFilter(0)
        updateTrialBanner()
        AppLog.i("UI", "Lijst opgebouwd: " + channels.size + " kanalen, " + groups.size +
            " groepen in " + (SystemClock.elapsedRealtime() - started) + "ms")
    }

    /** Herrekent de categorieën uit de index en bewaart de huidige keuze op naam. */
    private fun regroup() {
        // keepGroup is read from the old groups before they are replaced, so the selection follows
        // the group name. Example: position 5 with groups [A, B, C] is C; new groups [X, C] give
        // position 4, and if C is gone the selection becomes CAT_ALL. For positions 0 to 2
        // keepGroup is null and the selection stays.
        val idx = index ?: return
        val keepGroup = groups.getOrNull(selectedCategory - CAT_FIRST_GROUP)
        val hidden = HiddenCategories.get(this, HiddenCategories.Section.LIVE)
        idx.hiddenGroups = hidden
        // Counts include hidden groups, so the category manager can list them; the visible groups
        // and counts come from the two calls below.
        val counts = idx.allGroupCounts(hideAdult)           // ook de verborgen, voor het beheer
        HiddenCategories.rememberGroups(this, HiddenCategories.Section.LIVE, counts.keys.toList(), counts)
        groups = idx.groups(hideAdult)
        groupCounts = idx.groupCounts(hideAdult)
        if (keepGroup != null) {
            selectedCategory = groups.indexOf(keepGroup).let { i -> if (i < 0) CAT_ALL else i + CAT_FIRST_GROUP }
        }
        if (::categoryAdapter.isInitialized) {
            // The hidden count includes only hidden groups that occur in the current list.
            categoryAdapter.hiddenCount = counts.keys.count { it in hidden }
        }
        rebuildCategories()
    }

    /** Menu bij lang indrukken van een categorie: vastzetten, verbergen of beheren. */
    private fun askCategoryMenu(i: Int) {
        // Labels and actions are built as parallel lists, so the dialog's which index selects the
        // matching action. Only group entries (position 3 or more) get a hide option, and no menu
        // opens when StartCategory.keyAt gives no key.
        val group = groups.getOrNull(i - CAT_FIRST_GROUP)
        val key = StartCategory.keyAt(i, groups) ?: return
        val rawTitle = categoryTitles().getOrNull(i) ?: return
        val title = DisplayName.category(rawTitle) ?: rawTitle
        val pinned = StartCategory.pinned(this) == key
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        labels.add(getString(if (pinned) R.string.list_start_category_unpin else R.string.list_start_category_pin))
        actions.add { askStartCategory(i) }
        if (group != null) {
            labels.add(getString(R.string.catman_hide_this))
            actions.add { hideGroup(group, title) }
        }
        labels.add(getString(R.string.catman_open))
        actions.add { CategoryManagerActivity.open(this, HiddenCategories.Section.LIVE) }
        MaterialAlertDialogBuilder(this).setTitle(title)
            .setItems(labels.toTypedArray()) { _, which -> actions.getOrNull(which)?.invoke() }
            .show()
    }

    private fun hideGroup(group: String, shown: String) {
        // The undo action shows the group again and runs the same regroup and filter, so the
        // selection and counts follow both ways.
        HiddenCategories.hide(this, HiddenCategories.Section.LIVE, group)
        AppLog.i("UI", "Categorie verborgen: " + group)
        regroup()
        scheduleFilter(0)
        Snack.show(this, getString(R.string.catman_hidden_toast, shown), getString(R.string.catman_undo),
            above = miniController()) {
            HiddenCategories.show(this, HiddenCategories.Section.LIVE, group)
            AppLog.i("UI", "Categorie weer zichtbaar (ongedaan): " + group)
            regroup()
            scheduleFilter(0)
        }
    }

    private fun categoryTitles(): List<String> =
        listOf(
            getString(R.string.list_cat_all),
            getString(R.string.list_cat_recent),
            getString(R.string.list_cat_favorites),
        ) + groups

    private fun rebuildCategories() {
        if (!::categoryAdapter.isInitialized) return
        // The pinned or last start category is applied once, on the first call after an index
        // exists, because only then are the groups known.
        if (!startApplied && index != null) {
            startApplied = true
            selectedCategory = StartCategory.resolve(StartCategory.pinned(this), StartCategory.last(this), groups)
            if (selectedCategory != CAT_ALL) {
                AppLog.i("UI", "Startcategorie: " +
                    (categoryTitles().getOrNull(selectedCategory) ?: selectedCategory.toString()))
            }
        }
        // Clamps a selection that now points past the groups, e.g. 7 with only 2 groups (limit 5)
        // becomes CAT_ALL. It is skipped while index is null, because groups is empty then and
        // would discard a selection meant for groups not yet loaded.
        if (selectedCategory >= groups.size + CAT_FIRST_GROUP && index != null) selectedCategory = CAT_ALL
        // -1 marks no pinned entry, also when the pinned group is not in the current groups.
        categoryAdapter.pinned = StartCategory.indexOf(StartCategory.pinned(this), groups) ?: -1
        categoryAdapter.submit(categoryTitles(), categoryCounts(), selectedCategory)
        scrollCategoryIntoView(selectedCategory)
    }

    private fun askStartCategory(i: Int) {
        // Confirms pinning or unpinning; on confirm the adapter's pinned position changes at once,
        // without rebuilding the categories.
        val key = StartCategory.keyAt(i, groups) ?: return
        val title = categoryTitles().getOrNull(i) ?: return
        val pinned = StartCategory.pinned(this) == key
        val builder = MaterialAlertDialogBuilder(this).setTitle(title)
        if (pinned) {
            builder.setMessage(getString(R.string.list_start_category_is_pinned, title))
                .setPositiveButton(R.string.list_start_category_unpin) { _, _ ->
                    StartCategory.setPinned(this, null)
                    categoryAdapter.pinned = -1
                    AppLog.i("UI", "Startcategorie losgelaten")
                    Snack.show(this, getString(R.string.list_start_category_unpinned))
                }
        } else {
            builder.setMessage(getString(R.string.list_start_category_question, title))
                .setPositiveButton(R.string.list_start_category_pin) { _, _ ->
                    StartCategory.setPinned(this, key)
                    categoryAdapter.pinned = i
                    AppLog.i("UI", "Startcategorie vastgezet: " + title)
                    Snack.show(this, getString(R.string.list_start_category_pinned, title))
                }
        }
        builder.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun maybeShowStartHint() {
        // The flag is saved before the hint shows, so the hint appears at most once and never once
        // a category is pinned.
        if (StartCategory.pinned(this) == null && !prefs.getBoolean(PREF_START_HINT, false)) {
            prefs.edit().putBoolean(PREF_START_HINT, true).apply()
            Snack.show(this, getString(R.string.list_start_category_hint), isError = true)
        }
    }

    private fun updateCounts() {
        if (::categoryAdapter.isInitialized) categoryAdapter.updateCounts(categoryCounts())
    }

    private fun categoryCounts(): List<String> {
        // Before an index exists there are three blank counts, one for each fixed category; after
        // that the order matches categoryTitles.
        val idx = index ?: return listOf("", "", "")
        val counts = ArrayList<String>(groups.size + CAT_FIRST_GROUP)
        counts.add(compactCount(idx.visibleCount(hideAdult)))
        counts.add(compactCount(idx.selectKeys(recentKeys, hideAdult).size))
        counts.add(compactCount(idx.countKeys(favorites.allKeys(), hideAdult)))
        for (group in groups) counts.add(compactCount(groupCounts[group] ?: 0))
        return counts
    }

    private fun scrollCategoryIntoView(i: Int) {
        val view = findViewById<RecyclerView>(R.id.categoryList) ?: return
        val count = view.adapter?.itemCount ?: 0
        // Posted so the scroll runs after the category list has taken in the new items;
        // out-of-range positions are ignored.
        if (i >= 0 && i < count) view.post { view.smoothScrollToPosition(i) }
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /** Filtert de index buiten de UI-thread; een nieuwe aanroep annuleert de vorige. */
    private fun scheduleFilter(delayMs: Long) {
        // All inputs, including the two strings, are copied on the main thread before the
        // coroutine starts, so the filter works on one consistent snapshot even if fields change
        // meanwhile. Without an index nothing is scheduled.
        val idx = index ?: return
        filterJob?.cancel()
        val terms = ListSearch.terms(searchQuery)
        val category = selectedCategory
        val hide = hideAdult
        val sort = sortAz
        val group = groups.getOrNull(category - CAT_FIRST_GROUP)
        val favKeys = favorites.allKeys()
        val recentNow = recentKeys
        val otherLabel = getString(R.string.list_group_other)
        val allHeader = getString(R.string.list_search_all_header)
        filterJob = lifecycleScope.launch {
            scheduleFilter(delayMs, terms, category, idx, hide, recentNow, group, sort, allHeader, otherLabel, favKeys)
        }
    }

    private fun toggleFavorite(channel: Channel, v: View) {
        // The undo action toggles the same channel again and passes the new state through
        // applyFavoriteChange, so list and counts follow the undo too.
        val added = favorites.toggle(channel)
        AppLog.i("UI", "Favoriet " + (if (added) "aan" else "uit") + ": \"" + channel.name + "\"")
        if (added) Haptics.confirm(v) else Haptics.reject(v)
        applyFavoriteChange(channel, added)
        val shown = DisplayName.guideChannel(channel.name)
        Snack.show(this, getString(if (added) R.string.polish_fav_added else R.string.polish_fav_removed, shown),
            getString(R.string.catman_undo), above = miniController()) {
            val again = favorites.toggle(channel)
            AppLog.i("UI", "Favoriet ongedaan gemaakt: \"" + channel.name + "\"")
            applyFavoriteChange(channel, again)
        }
    }

    /** Werkt de lijst bij na een favoriet-wissel; in "Favorieten" verdwijnt een verwijderde zender direct. */
    private fun applyFavoriteChange(channel: Channel, isFavorite: Boolean) {
        // In the unsearched Favorites list, a removed channel's row and its entry in currentList
        // and ChannelStore.visible are dropped directly, without refiltering; an added favorite
        // refilters. In any other view only that row is redrawn, and the counts are updated on
        // every path.
        if (selectedCategory == CAT_FAV && searchQuery.isEmpty()) {
            if (!isFavorite && adapter.removeChannel(channel.url)) {
                currentList = currentList.filter { it.url != channel.url }
                ChannelStore.visible = currentList
                statusView.text = resources.getQuantityString(R.plurals.list_count_channels, currentList.size, currentList.size)
                if (currentList.isEmpty()) showFavoritesEmpty()
                updateCounts()
                return
            }
            if (isFavorite) scheduleFilter(0)
        } else {
            adapter.refreshItem(channel)
        }
        updateCounts()
    }

    internal fun showFavoritesEmpty() {
        // The action returns to the All category.
        state.showMessage(
            message = getString(if (TvMode.isTv(this)) R.string.polish_fav_empty_tv else R.string.polish_fav_empty_phone),
            actionLabel = getString(R.string.polish_fav_empty_action),
            onAction = { pickCategory(CAT_ALL) },
        )
    }

    /** Eenmalige tip op tv over het toevoegen van favorieten. */
    internal fun maybeShowTvFavoriteHint() {
        // The flag is saved at once, and the snackbar shows 1.5 s later only if the Activity is
        // not finishing.
        if (TvMode.isTv(this) && !prefs.getBoolean(PREF_FAV_HINT_TV, false)) {
            prefs.edit().putBoolean(PREF_FAV_HINT_TV, true).apply()
            listView.postDelayed({
                if (!isFinishing) Snack.show(this, getString(R.string.polish_fav_hint_tv), isError = true)
            }, 1500L)
        }
    }

    private fun miniController(): View? = findViewById(R.id.castMiniController)

    /** Zet zenders om in lijstrijen; gegroepeerd krijgt elke nieuwe groep een kop. */
    internal fun buildRows(channels: List<Channel>, grouped: Boolean, header: String?, otherLabel: String): List<Row> {
        // Headers are added whenever the group changes from the previous channel. Example: groups
        // News, News, none, Sport give Header News, Item, Item, Header Other, Item, Header Sport,
        // Item; if a group recurs after another, its header is repeated.
        val rows = ArrayList<Row>(channels.size + (if (grouped) groups.size else 1))
        if (header != null) rows.add(Row.Header(header))
        if (!grouped) {
            for (channel in channels) rows.add(Row.Item(channel))
            return rows
        }
        var last: String? = null
        for (channel in channels) {
            val group = channel.group ?: otherLabel
            if (group != last) {
                rows.add(Row.Header(group))
                last = group
            }
            rows.add(Row.Item(channel))
        }
        return rows
    }

    private fun openPlayer(channel: Channel) {
        // De speler krijgt precies wat op het scherm staat als wachtrij.
        val queue = currentList
        val index = queue.indexOfFirst { it.url == channel.url }
        if (index < 0) return
        AppLog.i("UI", "Kanaal openen: \"" + channel.name + "\" (" + (channel.group ?: "-") +
            ", positie " + (index + 1) + "/" + queue.size + ")")
        // The channel is stored as recent and remembered for onResume before the player starts.
        markRecent(channel)
        focusKeyAfterPlayer = channel.url
        PlayerLauncher.open(this, queue, index)
    }

    /** Voortgang (0..1) van het nu lopende programma, als de EPG van dit kanaal al gecachet is; anders null. */
    private fun nowProgressFor(channel: Channel): Float? {
        // EPG times are in epoch seconds and are multiplied by 1000 for milliseconds, e.g. 1000 s
        // becomes 1000000 ms. A zero start or an end not after the start gives null, so no bar is
        // drawn.
        val streamId = Epg.streamId(channel.url) ?: return null
        val now = EpgCache.get(streamId)?.let { Epg.current(it) } ?: return null
        if (now.startEpoch <= 0 || now.endEpoch <= now.startEpoch) return null
        return GuideMath.progress(now.startEpoch * 1000L, now.endEpoch * 1000L, System.currentTimeMillis())
    }

    /** Wat nu op een kanaal loopt, uit de gecachte EPG; null als de gids nog niet binnen is. */
    private fun nowLineFor(channel: Channel): String? {
        val streamId = Epg.streamId(channel.url) ?: return null
        val entries = EpgCache.get(streamId) ?: return null
        val now = Epg.current(entries) ?: return null
        if (now.title.isBlank()) return null
        // Without an end text or a valid end time, the line shows only the title.
        return if (now.end.isBlank() || now.endEpoch <= 0) {
            getString(R.string.list_now, now.title)
        } else {
            getString(R.string.list_now_until, now.title, now.end)
        }
    }

    /** Het programma na het lopende, uit de gecachte EPG; null als de gids dat kanaal nog niet heeft. */
    private fun nextLineFor(channel: Channel): String? {
        // Needs both a next entry and a non-blank start text; otherwise the row gets no next line.
        val streamId = Epg.streamId(channel.url) ?: return null
        val entries = EpgCache.get(streamId) ?: return null
        val now = System.currentTimeMillis()
        val after = Epg.nextAfter(entries, Epg.current(entries), now) ?: return null
        val time = after.start.takeIf { it.isNotBlank() } ?: return null
        return getString(R.string.list_next, time, after.title)
    }

    /** Een rij komt in beeld: haal zijn gids op als die nog niet vers gecachet is. */
    private fun onVisibleChannel(channel: Channel) {
        // Channels without a stream id or with a fresh cache are skipped; the row is redrawn only
        // when the loader returns entries.
        val streamId = Epg.streamId(channel.url) ?: return
        if (EpgCache.fresh(streamId)) return
        EpgLoader.load(this, streamId) { entries ->
            if (entries.isNotEmpty()) adapter.refreshChannel(channel.url)
        }
    }

    override fun onStart() {
        // Cast listener and minute timer run only while visible; removeCallbacks before
        // postDelayed keeps a second onStart from queuing a second timer.
        super.onStart()
        if (!::listView.isInitialized) return
        castContext?.sessionManager?.addSessionManagerListener(castListener, CastSession::class.java)
        listView.removeCallbacks(nowRefreshRunnable)
        listView.postDelayed(nowRefreshRunnable, 60000L)
    }

    override fun onStop() {
        super.onStop()
        if (!::listView.isInitialized) return
        castContext?.sessionManager?.removeSessionManagerListener(castListener, CastSession::class.java)
        listView.removeCallbacks(nowRefreshRunnable)
    }

    /**
     * Bevestigt dat casten vanaf de live-TV-lijst begonnen is en onthoudt die route in [CastMemory].
     */
    private val castListener = object : SessionManagerListener<CastSession> {
        // A successful start stores the route in CastMemory and confirms with a snackbar above the
        // mini controller and a haptic.
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            val name = session.castDevice?.friendlyName ?: getString(R.string.list_cast_device_fallback)
            AppLog.i("Cast", "Verbonden met \"" + name + "\" (vanaf de zenderlijst)")
            CastMemory.rememberCurrentRoute(this@MainActivity, name)
            Snack.show(this@MainActivity, getString(R.string.list_cast_connected, name),
                above = miniController())
            Haptics.confirm(listView)
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            AppLog.e("Cast", "Casten starten mislukt (foutcode " + error + ")")
            Snack.show(this@MainActivity, Cast.friendlySessionError(this@MainActivity, error),
                longDuration = true, above = miniController())
        }
        override fun onSessionEnded(session: CastSession, error: Int) {
            // Alleen bij een normaal einde de route vergeten.
            if (error == 0) CastMemory.forget(this@MainActivity)
        }
        // The remaining session callbacks do nothing here.
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    override fun onResume() {
        super.onResume()
        // Focus goes first to the channel last watched live according to WatchStore, and falls
        // back to the row that was opened; if neither is found, focus does not move.
        if (!::listView.isInitialized) return
        // Terug uit de speler: focus op de laatst live gekeken zender, anders op de geopende zender.
        focusKeyAfterPlayer?.let { focusKey ->
            focusKeyAfterPlayer = null
            // A failing WatchStore read is treated as no last-live channel.
            val liveKey = runCatching { WatchStore(this).lastLive()?.key }.getOrNull()
            var position = if (liveKey == null) -1 else adapter.positionOfKey(liveKey)
            if (position < 0) position = adapter.positionOf(focusKey)
            if (position >= 0) ListUi.focusRow(listView, position)
        }
        updateTrialBanner()
        // De markering "laatst gekeken" opnieuw tekenen als die veranderd is.
        val latest = runCatching { WatchStore(this).lastLive()?.key }.getOrNull()
        // Redraws all rows only when the last-live key changed, so the marker moves to the new
        // channel.
        if (latest != lastLiveKey) { lastLiveKey = latest; adapter.refreshAll() }
        if (!resumedOnce) { resumedOnce = true; return }
        // Terug van bijvoorbeeld de instellingen: instellingen opnieuw lezen en zo nodig herfilteren.
        val oldHide = hideAdult
        val oldSort = sortAz
        val oldHidden = index?.hiddenGroups
        hideAdult = prefs.getBoolean("hide_adult", true)
        sortAz = prefs.getBoolean("sort_az", false)
        // A new Favorites instance picks up favorites changed in other screens.
        favorites = Favorites(this)

        val newUrl = prefs.getString("playlist_url", null)
        // A changed playlist URL clears index and lists, then force-loads. With index null
        // loadPlaylist shows the spinner again, and since the stored tag belongs to the old URL,
        // loadCachedChannels returns no cache.
        if (!newUrl.isNullOrEmpty() && newUrl != loadedUrl) {
            index = null; allChannels = emptyList(); currentList = emptyList()
            adapter.submit(emptyList())
            loadPlaylist(newUrl, force = true)
        } else {
            lifecycleScope.launch {
                // Recent keys are read on IO first, because the Recent count and filter below use
                // them.
                recentKeys = withContext(Dispatchers.IO) { liveRecentKeys() }
                if (index == null) return@launch
                // Changed filter flags or hidden groups need regroup; otherwise Recent and
                // Favorites refilter, and other categories only refresh counts and rows.
                if (hideAdult != oldHide || sortAz != oldSort ||
                    oldHidden != HiddenCategories.get(this@MainActivity, HiddenCategories.Section.LIVE)) {
                    regroup()
                    scheduleFilter(0)
                } else if ((selectedCategory == CAT_RECENT || selectedCategory == CAT_FAV) && searchQuery.isEmpty()) {
                    updateCounts()
                    scheduleFilter(0)            // Recent en Favorieten kunnen intussen veranderd zijn
                } else {
                    updateCounts()
                    adapter.refreshAll()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!::listView.isInitialized) return
        // Only category, query, scroll position and sidebar are saved; the channels themselves
        // come back through loadPlaylist and the cache.
        outState.putInt(STATE_CATEGORY, selectedCategory)
        outState.putString(STATE_QUERY, searchQuery)
        scrollMemory.save(outState, listView)
        sidebar?.save(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (!::listView.isInitialized) return
        selectedCategory = savedInstanceState.getInt(STATE_CATEGORY, CAT_ALL)
        // Blocks the start category, so the restored selection wins when rebuildCategories runs
        // after loading.
        startApplied = true                             // expliciete categorie, geen startvoorkeur
        searchQuery = savedInstanceState.getString(STATE_QUERY, "") ?: ""
        scrollMemory.load(savedInstanceState)
        sidebar?.restore(savedInstanceState)
        // The field is updated only when its text differs, and the cursor is put at the end.
        if (listSearch.text.toString().trim() != searchQuery) {
            listSearch.setText(searchQuery)
            listSearch.setSelection(listSearch.text.length)
        }
        // Without an index the restored values wait; applyChannels uses them when the list
        // arrives.
        if (index != null) {
            rebuildCategories()
            scheduleFilter(0)
        }
        AppLog.i("UI", "Scherm gedraaid: categorie $selectedCategory en zoektekst hersteld")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed here as well as in onStop; it is null-safe when casting was never set up.
        castContext?.sessionManager?.removeSessionManagerListener(castListener, CastSession::class.java)
    }

    private fun updateTrialBanner() {
        // An empty banner text always hides the banner; unlocked is passed as false here.
        val text = License.trialBannerText(this)
        val show = text.isNotEmpty() && PolishTrialBanner.shouldShow(
            unlocked = false,
            daysLeft = License.trialDaysLeft(this),
            dismissedDay = prefs.getLong(PREF_BANNER_DISMISSED, -1L),
            today = PolishTrialBanner.today(),
        )
        if (show) {
            // Animates in only when not yet visible, so each onResume does not replay the
            // animation.
            if (trialBanner.visibility != View.VISIBLE) Motion.appear(trialBanner)
            findViewById<TextView>(R.id.trialText).text = text
            findViewById<TextView>(R.id.trialAction).setText(
                if (UnlockRequest.requestMode()) R.string.list_unlock_banner_request else R.string.list_unlock_banner
            )
        } else trialBanner.visibility = View.GONE
    }

    private fun openUnlock() {
        AppLog.i("Lic", "Ontgrendelscherm geopend vanuit de app")
        startActivity(Intent(this, LockActivity::class.java))
    }

    /** Recent gekeken live-zenders (per stream-sleutel), aangevuld met de oude URL-lijst. */
    internal fun liveRecentKeys(): List<String> {
        // Watched keys come first, then the old URLs turned into stream keys; distinct keeps the
        // first copy, then at most RECENT_MAX remain. Example: watched [a, b] and old [b, c] give
        // [a, b, c].
        val watched = runCatching {
            WatchStore(this).recent(MediaKind.LIVE, RECENT_MAX).map { it.key }
        }.getOrDefault(emptyList())
        val legacy = recent.map { StreamKey.of(it) }
        return (watched + legacy).distinct().take(RECENT_MAX)
    }

    private fun loadRecent(): MutableList<String> {
        // A missing or blank value gives an empty list; otherwise it splits on "|||".
        val raw = prefs.getString("recent_urls", "") ?: ""
        if (raw.isBlank()) return ArrayList()
        return raw.split("|||").toMutableList()
    }

    /** Onthoudt de laatst geopende zender-URL's (hooguit 15). */
    private fun markRecent(channel: Channel) {
        // Moves the URL to the front, removing an earlier copy, and drops the oldest beyond 15.
        // Example: opening c in [a, b, c] gives [c, a, b].
        recent.remove(channel.url); recent.add(0, channel.url); while (recent.size > 15) recent.removeAt(recent.size - 1)
        prefs.edit().putString("recent_urls", recent.joinToString("|||")).apply()
    }

    internal fun cacheAgeMs(): Long = ChannelSource.cacheAgeMs(this)

    /** Korte herkenning van de bron van de bewaarde zenderlijst. */
    internal fun cacheTag(url: String): String = Integer.toHexString(url.trim().hashCode())

    internal fun readCache(): List<Channel>? = ChannelSource.readCache(this)

    internal fun saveCache(channels: List<Channel>) {
        ChannelSource.saveCache(this, channels)
    }

    /**
     * Start/refresh cache: the channel list from disk (skipped when the source tag [tag]
     * exists but the source is not the same one).
     * As a side effect it loads the recently played into [recentKeys] at once.
     */
    private fun loadCachedChannels(tag: String?, sameSource: Boolean): List<Channel>? {
        // Also fills recentKeys. A missing tag still reads the cache; only a stored tag for
        // another source skips it.
        recentKeys = liveRecentKeys()
        return if (tag != null && !sameSource) null else readCache()
    }

    /** The channel cache and its source tag, saved TOGETHER. */
    private fun saveChannelsCache(channels: List<Channel>, url: String) {
        // The tag is saved right after the cache, so loadPlaylist can compare it with cacheTag of
        // the current URL.
        saveCache(channels)
        prefs.edit().putString(PREF_CACHE_SRC, cacheTag(url)).apply()
    }

    companion object {
        /**
         * Category positions used by pickCategory, the counts and the filter; groups start at
         * CAT_FIRST_GROUP.
         */
        private const val CAT_ALL = 0
        private const val CAT_RECENT = 1
        private const val CAT_FAV = 2
        private const val CAT_FIRST_GROUP = 3
        /**
         * 30 minutes in milliseconds: a cache younger than this is not fetched again.
         */
        private const val LIVE_FRESH_MS = 1800000L
        private const val PREF_BANNER_DISMISSED = "polish_trial_banner_dismissed_day"
        private const val PREF_CACHE_SRC = "channels_cache_src"
        private const val PREF_FAV_HINT_TV = "polish_fav_hint_tv_shown"
        private const val PREF_START_HINT = "live_start_hint_shown"
        /**
         * At most 30 keys are kept for the Recent category; markRecent keeps its own limit of 15
         * URLs.
         */
        private const val RECENT_MAX = 30
        private const val STATE_CATEGORY = "state_category"
        private const val STATE_QUERY = "state_query"
    }
}
