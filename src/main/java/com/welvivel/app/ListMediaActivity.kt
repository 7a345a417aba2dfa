/*
 * Subclasses supply item accessors and storage hooks, and this base drives the screen. load shows
 * the cached list first and then fetches, unless a fresh cache makes the fetch unnecessary. Each
 * list is wrapped in a ListIndex built on a background thread. refilter passes the query,
 * category, group, recent keys, favourite keys and watch snapshot to scheduleFilter. The shown
 * list lives in shown, and refreshEntries ignores any list that is no longer current. onCreate
 * calls load(false). The first onResume is skipped, and later ones re-read favourites, recent and
 * watch state.
 */
package com.welvivel.app

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gemeenschappelijke lijst voor films en series: cache eerst, dan vers ophalen, index, zoeken,
 * categorieën (Alle, Favorieten, Recent, groepen), sorteren, raster/rijen en het contextmenu.
 * De subklassen leveren alleen de data en het gedrag per item.
 */
abstract class ListMediaActivity<T> : AppCompatActivity() {

    /**
     * Also names the per-screen preferences sort_ and grid_ followed by this key.
     */
    abstract val scrollKey: String
    /**
     * Selects which hidden groups the index excludes and under which section the group counts are
     * remembered.
     */
    abstract val hiddenSection: HiddenCategories.Section
    abstract val logTag: String
    abstract val screenName: String
    abstract val titleRes: Int
    abstract val searchHintRes: Int
    abstract val allLabelRes: Int
    abstract val countPluralRes: Int
    abstract val loadingRes: Int
    abstract val emptyRes: Int
    /**
     * When false the adapter gets no play callback, so onItemPlay is never reached.
     */
    open val hasPlayButton: Boolean = false

    abstract fun adultOf(item: T): Boolean
    abstract fun keyOf(item: T): String
    abstract fun nameOf(item: T): String
    abstract fun groupOf(item: T): String?
    abstract fun sortFieldsOf(item: T): MediaSortFields
    abstract fun readCache(): List<T>?
    abstract fun cacheFresh(): Boolean
    abstract fun fetch(creds: Xtream.Credentials): List<T>
    abstract fun saveCache(list: List<T>)
    abstract fun recentKeys(): List<String>
    /**
     * Called per position for the adapter, with the favourite keys and watch map that were
     * captured when the refresh was requested.
     */
    abstract fun entryFor(item: T, favKeys: Set<String>, watch: Map<String, WatchEntry>): MediaEntry
    /**
     * Receives current, so the position counts in the filtered, sorted list on screen.
     */
    abstract fun onItemClick(list: List<T>, position: Int)
    open fun onItemPlay(list: List<T>, position: Int) {}
    abstract fun contextActions(list: List<T>, position: Int, anchor: View): List<MediaSheet.Action>

    internal lateinit var listView: RecyclerView
    internal lateinit var adapter: MediaListAdapter
    internal lateinit var state: ListStateView
    internal lateinit var status: TextView
    /**
     * Lazy because scrollKey is abstract and can only be read once the subclass is constructed.
     */
    internal val scrollMemory by lazy { ScrollMemory(scrollKey) }
    lateinit var favorites: Favorites
    /**
     * Ensures the TV start focus is requested only once per activity.
     */
    internal var tvStartFocusDone = false
    /**
     * Volatile because refreshRecent writes it on IO and refilter reads it on the main thread;
     * watchSnap follows the same pattern.
     */
    @Volatile internal var recent: List<String> = emptyList()
    @Volatile private var watchSnap: Map<String, WatchEntry> = emptyMap()
    /**
     * Replaced through setCurrent. refreshEntries compares against it by identity to drop stale
     * results.
     */
    private var shown: List<T> = emptyList()
    /** De lijst zoals die nu getoond wordt, in getoonde volgorde. */
    val current: List<T> get() = shown

    fun setCurrent(list: List<T>) { shown = list }
    fun setWatch(watch: Map<String, WatchEntry>) { watchSnap = watch }

    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    /**
     * Null until the first list is applied. While it is null, load shows the loading state and
     * errors replace the whole screen instead of the status line.
     */
    private var index: ListIndex<T>? = null
    private var groups: List<String> = emptyList()
    /** 0 = alle, 1 = favorieten, 2 = recent, 3 = de groep [groupName]. */
    private var category = 0
    /**
     * Only meaningful when category is 3; it is reset to null when its group disappears.
     */
    private var groupName: String? = null
    private var query = ""
    private var hideAdult = true
    private var sortMode = MediaSortMode.ADDED
    private var grid = true
    private var filterJob: Job? = null
    private var loadJob: Job? = null
    /**
     * The onResume right after onCreate is skipped because load already reads recent and watch
     * state.
     */
    private var resumedOnce = false
    private lateinit var categoryButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!License.gate(this)) return
        setContentView(R.layout.activity_list_media)
        AppLog.i("UI", "$screenName geopend")
        findViewById<TextView>(R.id.listTitle).setText(titleRes)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        status = findViewById(R.id.status)
        listView = findViewById(R.id.list)
        state = ListStateView(this)
        favorites = Favorites(this)
        hideAdult = prefs.getBoolean("hide_adult", true)
        // The saved per-screen sort key is passed together with the sort_az flag, and
        // MediaSortMode.initial chooses the mode from them.
        sortMode = MediaSortMode.initial(prefs.getString("sort_$scrollKey", null), prefs.getBoolean("sort_az", false))
        // Without a saved choice, the default depends on the smallest screen width.
        grid = prefs.getBoolean("grid_$scrollKey", ListGrid.defaultGrid(resources.configuration.smallestScreenWidthDp))
        savedInstanceState?.let { scrollMemory.load(it) }

        adapter = MediaListAdapter(
            onClick = { onItemClick(current, it) },
            onPlay = if (hasPlayButton) { p -> onItemPlay(current, p) } else null,
            onFavorite = { toggleFavorite(it) },
            onLongPress = { p, v -> showSheet(p, v) },
        )
        listView.adapter = adapter
        applyLayout()
        ListUi.tvForwardListFocus(listView)

        val search = findViewById<EditText>(R.id.listSearch)
        search.setHint(searchHintRes)
        ListUi.setupSearch(search, findViewById(R.id.listSearchClear)) { q ->
            if (q != query) { query = q; refilter(200L) }
        }
        ListUi.hideKeyboardOnScroll(listView, search)
        categoryButton = findViewById(R.id.categoryButton)
        categoryButton.setOnClickListener { chooseCategory() }
        updateCategoryLabel()
        findViewById<View>(R.id.sortButton).setOnClickListener { chooseSort() }
        findViewById<View>(R.id.gridButton).setOnClickListener {
            // The choice is saved per screen, and the layout switches at once.
            grid = !grid
            prefs.edit().putBoolean("grid_$scrollKey", grid).apply()
            applyLayout()
        }
        load(false)
    }

    override fun onResume() {
        super.onResume()
        // An uninitialized adapter means the license gate stopped onCreate.
        if (!::adapter.isInitialized) return
        if (!resumedOnce) { resumedOnce = true; return }
        // Terug uit detail of speler: favorieten, kijkstand en recent opnieuw lezen.
        favorites = Favorites(this)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { refreshRecent() }
            refreshShown()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::listView.isInitialized) scrollMemory.save(outState, listView)
    }

    private fun load(force: Boolean) {
        // Starting a load cancels the previous one.
        loadJob?.cancel()
        // The loading state is only shown when nothing is on screen yet; with an index, a refresh
        // runs quietly.
        if (index == null) { state.showLoading(true); status.setText(loadingRes) }
        loadJob = lifecycleScope.launch {
            if (index == null) {
                // The cache is only read before the first index exists, so a forced reload keeps
                // the list already shown.
                val cached = withContext(Dispatchers.IO) { loadCached() }
                // An empty cache counts as no cache.
                if (!cached.isNullOrEmpty()) applyList(cached)
            }
            if (!force && index != null &&
                // Unlike the cache read, exceptions from cacheFresh are not caught.
                withContext(Dispatchers.IO) { cacheFresh() }) {
                state.showLoading(false)
                return@launch
            }
            // Gewone M3U-lijsten hebben geen films of series: alleen een Xtream-account.
            val creds = Xtream.fromPrefs(this@ListMediaActivity)
            if (creds == null) {
                // When a list is already shown, nothing changes.
                if (index == null) { status.text = ""; state.showMessage(getString(emptyRes)) }
                return@launch
            }
            // Anything thrown by fetch comes back as a failed Result.
            val result = withContext(Dispatchers.IO) { runCatching { fetch(creds) } }
            state.showLoading(false)
            result.onSuccess { list ->
                if (list.isEmpty()) {
                    if (index == null) { status.text = ""; state.showMessage(getString(emptyRes)) }
                } else {
                    // Eerst opslaan: dat zet ook de toevoegdata waarop de index sorteert.
                    // Exceptions from saveCache are not caught here.
                    withContext(Dispatchers.IO) { saveCache(list) }
                    applyList(list)
                }
            }.onFailure { e ->
                val err = ListErrors.classify(e, ListUi.isOnline(this@ListMediaActivity))
                AppLog.w(logTag, "Laden mislukt: ${err.kind} (${err.detail ?: "-"})")
                if (index == null) {
                    status.text = ""
                    ListUi.showLoadError(this@ListMediaActivity, state, err) { load(true) }
                } else status.text = ListUi.errorMessage(this@ListMediaActivity, err)
            }
        }
    }

    /**
     * Builds the index on Default, then updates groups and category on the main thread and
     * refilters with no delay.
     */
    private suspend fun applyList(list: List<T>) {
        var elapsed = 0L
        val built = withContext(Dispatchers.Default) {
            val startTime = SystemClock.elapsedRealtime()
            ListIndex(
                list,
                name = { nameOf(it) },
                group = { groupOf(it) },
                adult = { adultOf(it) },
                key = { keyOf(it) }
            ).apply {
                // Elapsed time is taken after the index is built and before the order is set, so the sort
                // is not counted.
                elapsed = SystemClock.elapsedRealtime() - startTime
                // Sort fields come from the same list the index wraps, so positions match.
                order = MediaSort.order(list.map { sortFieldsOf(it) }, sortMode)
            }
        }
        // Hidden groups are set on the index before its groups are listed. Counts for every group
        // are remembered for the section.
        built.hiddenGroups = HiddenCategories.get(this, hiddenSection)
        val counts = built.allGroupCounts(hideAdult)
        HiddenCategories.rememberGroups(this, hiddenSection, counts.keys.toList(), counts)
        index = built
        groups = built.groups(hideAdult)
        // Example: if the chosen group is missing from the new list, the category falls back to
        // all.
        if (category == 3 && groupName !in groups) { category = 0; groupName = null }
        updateCategoryLabel()
        AppLog.i(logTag, "Index: ${list.size} items in ${elapsed}ms")
        state.showLoading(false)
        refilter(0)
    }

    private fun refilter(delayMs: Long) {
        // Nothing can be filtered before the first index exists.
        val idx = index ?: return
        filterJob?.cancel()
        val terms = ListSearch.terms(query)
        // All inputs are captured on the main thread before launching, so the filter works on one
        // consistent snapshot.
        val favKeys = favorites.allKeys()
        filterJob = lifecycleScope.launch {
            scheduleFilter(delayMs, terms, idx, hideAdult, category, recent, groupName.takeIf { category == 3 },
                favKeys, watchSnap)
        }
    }

    /** Na een wijziging: in Favorieten/Recent opnieuw filteren, anders alleen de kaarten bijwerken. */
    private fun refreshShown() {
        // In Favourites or Recent a change can add or remove items, so the list is filtered again;
        // elsewhere only the card contents change.
        if (category == 1 || category == 2) refilter(0)
        else refreshEntries(current, favorites.allKeys(), watchSnap)
    }

    private fun refreshEntries(items: List<T>, favKeys: Set<String>, watchMap: Map<String, WatchEntry>) {
        // Stale results are dropped: only the list instance that is still current gets submitted.
        if (items !== current) return
        // Each card's entry is produced from its position through entryFor.
        adapter.submitLazy(items.size) { i -> entryFor(items[i], favKeys, watchMap) }
        // On TV, on the first pass only, focus goes to the first row.
        if (!tvStartFocusDone && TvMode.isTv(this)) {
            // The flag is set before focusing, so the first-row focus is requested once.
            tvStartFocusDone = true
            ListUi.tvStartFocus(this) { firstRowViewForTv() }
        }
    }

    private fun loadCached(): List<T>? {
        // Recent keys and watch state are read in the same IO pass as the cache, before the first
        // filter.
        refreshRecent()
        // A failing readCache yields null instead of throwing.
        return runCatching { readCache() }.getOrNull()
    }

    private fun refreshRecent() {
        // Watch state is set first. If recentKeys throws, recent becomes empty.
        setWatch(ListUi.watchSnapshot(this))
        recent = runCatching { recentKeys() }.getOrDefault(emptyList())
    }

    /**
     * Public, so code outside this class can request the same refresh that a later onResume
     * performs.
     */
    fun refreshAfterChange() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { refreshRecent() }
            refreshShown()
        }
    }

    /** Ster op een kaart (of in het menu); [index] telt in [current], -1 doet niets. */
    fun toggleFavorite(index: Int) {
        // The list is captured so the callback can tell whether current changed in the meantime.
        val list = current
        val item = list.getOrNull(index) ?: return
        MediaActions.toggleFavorite(this, posterViewAt(index), favorites, keyOf(item), nameOf(item)) { nowFav ->
            val e = adapter.entryAt(index)
            // Refilters in Favourites, where the item may leave the list, or when the list changed
            // or the adapter has no entry. Otherwise it updates one card in place.
            if (category == 1 || list !== current || e == null) refilter(0)
            else adapter.update(index, e.copy(favorite = nowFav))
        }
    }

    /**
     * Null when the row is not laid out, for example when it is scrolled off screen.
     */
    fun posterViewAt(position: Int): View? =
        listView.findViewHolderForAdapterPosition(position)?.itemView?.findViewById(R.id.mediaLogo)

    fun firstRowViewForTv(): View? = listView.findViewHolderForAdapterPosition(0)?.itemView

    private fun showSheet(position: Int, anchor: View) {
        // A position outside current does nothing.
        val item = current.getOrNull(position) ?: return
        val e = adapter.entryAt(position)
        // Falls back to the raw name when the adapter has no entry yet.
        MediaSheet.show(this, e?.title ?: nameOf(item), e?.subtitle, contextActions(current, position, anchor))
    }

    private fun categoryTitles(): List<String> =
        listOf(getString(allLabelRes), getString(R.string.media_cat_favorites), getString(R.string.media_cat_recent)) +
            groups.map { DisplayName.category(it) ?: it }

    private fun updateCategoryLabel() {
        // Category 3 maps to 3 plus the group's index, so the second group has title index 4.
        categoryButton.text = categoryTitles()[if (category == 3) 3 + groups.indexOf(groupName) else category]
    }

    private fun chooseCategory() {
        val selected = if (category == 3) 3 + groups.indexOf(groupName) else category
        MediaSheet.show(this, getString(R.string.media_category_title), null, categoryTitles().mapIndexed { i, t ->
            MediaSheet.Action(0, t, i == selected) {
                // Indices 0 to 2 are fixed categories and any higher index is a group. category is
                // clamped to 3, and groupName takes groups[i - 3], which is null for the fixed
                // ones.
                category = minOf(i, 3)
                groupName = groups.getOrNull(i - 3)
                AppLog.i("UI", "$screenName categorie: $t")
                updateCategoryLabel()
                refilter(0)
            }
        })
    }

    private fun chooseSort() {
        val labels = mapOf(
            MediaSortMode.ADDED to R.string.media_sort_added, MediaSortMode.AZ to R.string.media_sort_az,
            MediaSortMode.YEAR to R.string.media_sort_year, MediaSortMode.RATING to R.string.media_sort_rating,
        )
        MediaSheet.show(this, getString(R.string.media_sort_title), null, MediaSortMode.values().map { m ->
            MediaSheet.Action(0, getString(labels.getValue(m)), m == sortMode) { setSort(m) }
        })
    }

    private fun setSort(mode: MediaSortMode) {
        // Choosing the same mode does nothing. Otherwise the key is saved even before a list is
        // loaded, and the order is only recomputed when an index exists.
        if (mode == sortMode) return
        sortMode = mode
        prefs.edit().putString("sort_$scrollKey", mode.key).apply()
        val idx = index ?: return
        lifecycleScope.launch {
            // Recomputes the order only. The list itself is left in its original order.
            idx.order = withContext(Dispatchers.Default) { MediaSort.order(idx.items.map { sortFieldsOf(it) }, mode) }
            refilter(0)
        }
    }

    private fun applyLayout() {
        adapter.grid = grid
        // Switching replaces the layout manager. The grid's span count follows the current screen
        // width.
        listView.layoutManager =
            if (grid) GridLayoutManager(this, ListGrid.spanCount(resources.configuration.screenWidthDp))
            else LinearLayoutManager(this)
        // The button shows the icon of the layout it would switch to.
        findViewById<ImageButton>(R.id.gridButton).setImageResource(if (grid) R.drawable.media_ic_list else R.drawable.media_ic_grid)
    }
}
