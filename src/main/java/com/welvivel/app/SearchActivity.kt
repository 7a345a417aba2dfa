/*
 * Runs a name search over live channels, movies and series using catalogues already held in memory
 * or on disk, and shows the results in one grouped RecyclerView while the user types. Each text
 * change updates the trimmed query and posts a debounced runSearch. runSearch awaits the
 * SearchSources index, which onCreate builds once on an IO dispatcher, scans it on the Default
 * dispatcher, and renders only if the query is still current. With no search terms, the idle
 * screen shows history chips and recently watched entries. Rows are Item values rendered by the
 * inner Adapter, and their closures play streams, open detail screens or expand a group by
 * re-rendering lastResults.
 */
package com.welvivel.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Locale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Naam-only zoeken over alles (zenders, films, series). Eigen Activity.
 * Geen server: de catalogi zijn al lokaal, dus resultaten verschijnen terwijl
 * je typt. Tik een zender → speelt; film → detail; serie → afleveringen.
 *
 * Genormaliseerde [ListIndex]s worden per proces gecachet en hergebruikt,
 * zodat een toetsaanslag niet opnieuw hoeft te normaliseren.
 */
class SearchActivity : AppCompatActivity() {

    /**
     * Row kind for results; it is also the key in expanded and decides between the poster and logo
     * layout in bindResult.
     */
    private enum class Kind { LIVE, MOVIE, SERIES }

    /** Meerdere rijtypes in één lijst: sectie, suggestie-chips, zoekrij, idle-CTA's. */
    private sealed class Item {
        /**
         * The action text is shown only when both action and onAction are non-null; otherwise the
         * action view is hidden.
         */
        class Section(val title: String, val action: String? = null, val onAction: (() -> Unit)? = null) : Item()
        class Chips(val queries: List<String>) : Item()
        /**
         * image may be null or blank, in which case bindResult shows the placeholder; onClick
         * carries the whole behaviour of the row.
         */
        class Result(val kind: Kind, val title: String, val sub: String?, val image: String?, val onClick: () -> Unit) : Item()
        class More(val label: String, val onClick: () -> Unit) : Item()
        /**
         * icon is a drawable resource id; the button appears only when button and onButton are
         * both set.
         */
        class State(val icon: Int, val title: String, val sub: String?, val button: String? = null, val onButton: (() -> Unit)? = null) : Item()
        /**
         * Row with no data; runSearch shows five of them while the index is still being built.
         */
        object Skeleton : Item()
    }

    /**
     * Shared "settings" preferences: read for playlist_url and hide_adult (default true), and used
     * to store the search history as a JSON array under PREF_HISTORY.
     */
    private val prefs by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }
    /**
     * Set once in onCreate; on TV, result rows skip the press animation and haptics, and the
     * window starts with the soft keyboard hidden.
     */
    private var isTv = false
    /**
     * Last trimmed text of the field; runSearch and showIdle compare against it to drop output
     * that belongs to older input.
     */
    private var query = ""
    // Eén volledig resultaat per zoekrun; "alles tonen" rendert opnieuw zonder
    // opnieuw te scannen of het netwerk te raken. Alleen op de main thread.
    private var lastResults: Results? = null
    /**
     * Kinds whose group shows all hits instead of the limited count; filled by a tap on a "show
     * all" row and cleared whenever the query changes.
     */
    private val expanded = HashSet<Kind>()

    private lateinit var input: EditText
    private lateinit var list: RecyclerView
    private val adapter = Adapter()
    /**
     * Attached in onCreate to the input field and the voice button.
     */
    private val voice = VoiceSearch(this)
    /**
     * Main-looper handler used only to post and cancel the debounce runnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Index eenmalig op een achtergrond-dispatcher gebouwd; elke zoekrun wacht hierop.
    private lateinit var sources: Deferred<SearchSources>
    // Lopende zoekrun; wordt geannuleerd zodra een nieuwere start.
    private var searchJob: Job? = null
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending search before a new
     * one is posted.
     */
    private val debounce = Runnable { runSearch() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the license gate refuses, onCreate returns before the layout, the listeners and the
        // index load are set up.
        if (!License.gate(this)) return
        setContentView(R.layout.search_activity)
        isTv = TvMode.isTv(this)
        AppLog.i("UI", "Zoeken geopend" + if (isTv) " (tv)" else "")
        input = findViewById(R.id.searchInput)
        list = findViewById(R.id.searchResults)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Geen itemanimaties: dit is een sneltoets-lijst, geen bron van decoratie.
        list.itemAnimator = null
        // Toetsenbord sluiten zodra de lijst scrollt.
        ListUi.hideKeyboardOnScroll(list, input)

        // Index bouwen op een IO-dispatcher (niet main).
        sources = lifecycleScope.async(Dispatchers.IO) {
            // Runs on IO inside lifecycleScope, so the load is cancelled along with the activity;
            // runSearch and playLive both await this same Deferred.
            SearchSources.load(applicationContext)
        }

        findViewById<View>(R.id.searchBack).setOnClickListener { finish() }
        val clear = findViewById<View>(R.id.searchClear)
        // Clearing the text fires the TextWatcher, which finds no terms, cancels any running
        // search and shows the idle screen.
        clear.setOnClickListener {
            input.setText("")
            input.requestFocus()
        }
        voice.attach(input, findViewById(R.id.searchVoice))

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Called on every edit; the clear button follows the raw text, while the search logic
            // uses the trimmed text.
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString().orEmpty()
                clear.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                val trimmed = q.trim()
                // Edits that only add or remove surrounding whitespace are ignored. For example,
                // "news" followed by a space trims to "news", which equals query, so no search is
                // scheduled and expanded groups stay open.
                if (trimmed == query) return
                query = trimmed
                expanded.clear() // nieuwe zoekopdracht → weer beperkt
                // Spraak/plakken vuurt direct na elkaar — bundel met een korte
                // debounce zodat we niet bij elke toetsaanslag door de catalogus lopen.
                handler.removeCallbacks(debounce)
                // ListSearch.terms decides whether there is anything to search; when it yields no
                // terms, the idle screen replaces the results at once instead of after the delay.
                if (ListSearch.terms(trimmed).isEmpty()) {
                    // Lopende zoekrun stoppen en het startscherm tonen.
                    searchJob?.cancel()
                    showIdle()
                } else {
                    // Each edit cancels the previous post, so keystrokes 100 ms apart trigger only
                    // one search, 250 ms after the last keystroke.
                    handler.postDelayed(debounce, SEARCH_DEBOUNCE_MS)
                }
            }
        })
        // The Search action on the soft keyboard, or a hardware Enter key-down, runs the search at
        // once and stores the query in history; any other action returns false and falls through
        // to default handling.
        input.setOnEditorActionListener { _, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                hideKeyboard()
                handler.removeCallbacks(debounce)
                runSearch()
                remember(query)
                true
            } else false
        }
        // D-pad omlaag vanuit het zoekveld springt direct naar het eerste resultaat
        // en sluit daarmee het toetsenbord.
        input.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                // Returns whether a row took focus; false leaves the key event to default
                // handling.
                focusFirstResult()
            } else false
        }

        // On TV the window resizes for the keyboard and starts with it hidden, and
        // ListUi.tvStartFocus receives the input as its start focus target.
        if (isTv) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            ListUi.tvStartFocus(this) { input }
        }
        input.requestFocus() // tv: direct typen en D-pad/Enter
        showIdle()
    }

    override fun onPause() {
        super.onPause()
        // Removing a pending debounce stops a search from starting while the activity is paused; a
        // search that has already launched keeps running in lifecycleScope.
        handler.removeCallbacks(debounce)
    }

    /**
     * Uses the field's window token; if getSystemService returns null, nothing happens.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(input.windowToken, 0)
    }

    /** Spring naar het eerste zichtbare resultaat en sluit het toetsenbord. */
    private fun focusFirstResult(): Boolean {
        // Walks only the attached child views, in layout order, so the first row on screen that
        // can take focus wins; a row that is not itself focusable, such as a header, is tried
        // through its first focusable descendant.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)?.let {
                if (it.isFocusable) it else it.getFocusables(View.FOCUS_DOWN).firstOrNull()
            }
            if (row != null && row.visibility == View.VISIBLE) {
                hideKeyboard()
                row.requestFocus()
                return true
            }
        }
        return false
    }

    /**
     * A missing or blank playlist_url means there is nothing to search; both showIdle and
     * runSearch then fall back to the settings prompt.
     */
    private fun hasPlaylist() = !prefs.getString("playlist_url", null).isNullOrBlank()

    /** Startscherm. Zonder playlist wijst een CTA naar instellingen; anders recente
     *  zoekopdrachten (chips) en recent bekeken. */
    fun showIdle() {
        // Without a playlist, the idle screen is a single State row whose button opens settings,
        // and no disk read is started.
        if (!hasPlaylist()) {
            adapter.submit(listOf(Item.State(
                R.drawable.search_ic_empty,
                getString(R.string.search_start_title),
                getString(R.string.search_no_playlist),
                getString(R.string.search_open_settings),
            ) { ListUi.openSettings(this) }))
            return
        }
        // Recent bekeken van de schijf laden. Alleen tonen bij een lege query,
        // zodat een laat resultaat een tikkend veld niet overschrijft.
        lifecycleScope.launch {
            // Watch entries are read and filtered off the main thread. OTHER entries are dropped,
            // adult groups are dropped too unless hide_adult is false, and at most the first 8
            // remain. Any failure while reading yields an empty list.
            val recent = withContext(Dispatchers.IO) {
                val hideAdult = prefs.getBoolean("hide_adult", true)
                // Max 8 items.
                try {
                    WatchStore(this@SearchActivity).all()
                        .filter { it.kind != MediaKind.OTHER &&
                            !(hideAdult && ListAdult.isAdultCategory(it.group)) }
                        .take(8)
                } catch (t: Throwable) { emptyList<WatchEntry>() }
            }
            // Checked after the disk read: if the user typed search terms in the meantime, this idle
            // screen is dropped.
            if (ListSearch.terms(query).isNotEmpty() || isFinishing) return@launch
            // History is read after the disk load, so the chips include any query remembered in
            // the meantime.
            val hist = history()
            val builtItems = ArrayList<Item>()
            if (hist.isNotEmpty()) {
                builtItems.add(Item.Section(
                    getString(R.string.search_recent_header),
                    getString(R.string.search_recent_clear),
                ) {
                    // Clears only the search history, not the watch entries, and then rebuilds the
                    // idle screen.
                    prefs.edit().remove(PREF_HISTORY).apply()
                    AppLog.i("UI", "Zoeken: geschiedenis gewist")
                    showIdle()
                })
                builtItems.add(Item.Chips(hist))
            }
            if (recent.isNotEmpty()) {
                builtItems.add(Item.Section(getString(R.string.search_recent_watched)))
                // Credentials are read once and shared by all recent rows; each row passes them to
                // toChannel when tapped.
                val creds = Xtream.fromPrefs(this@SearchActivity)
                for (e in recent) builtItems.add(recentItem(e, creds))
            }
            // With neither history nor recent watching, a plain start state without a button is
            // shown.
            if (builtItems.isEmpty()) builtItems.add(Item.State(
                R.drawable.search_ic_empty,
                getString(R.string.search_start_title),
                getString(R.string.search_start_sub),
            ))
            adapter.submit(builtItems)
        }
    }

    /** Eén recent-bekeken rij; tik speelt de zender of aflevering, of opent film- of seriedetail. */
    private fun recentItem(e: WatchEntry, creds: Xtream.Credentials?): Item.Result {
        // Every kind other than LIVE and MOVIE maps to SERIES; OTHER entries never get here
        // because showIdle filters them out.
        val kind = when (e.kind) {
            MediaKind.LIVE -> Kind.LIVE
            MediaKind.MOVIE -> Kind.MOVIE
            else -> Kind.SERIES // EPISODE
        }
        val title = when (e.kind) {
            MediaKind.LIVE -> DisplayName.guideChannel(e.title)
            // Episodes show the series name when it is non-blank and fall back to the episode
            // title otherwise.
            MediaKind.EPISODE -> DisplayName.media(e.seriesName?.takeIf { it.isNotBlank() } ?: e.title, null, true)
            else -> DisplayName.media(e.title, null, true)
        }
        // Live rows show the current programme when the guide cache knows one, else a generic live
        // label. For an episode titled "Pilot" in series "X", the line is the episode label plus "
        // · Pilot"; the suffix is left out when seriesName is null or equals the title.
        val sub = when (e.kind) {
            MediaKind.LIVE -> nowLine(e.url) ?: getString(R.string.search_kind_live)
            MediaKind.MOVIE -> getString(R.string.search_kind_movie)
            else -> getString(R.string.search_kind_episode) +
                (if (e.seriesName != null && e.title != e.seriesName) " · ${e.title}" else "")
        }
        // The closure uses only e and creds, so it behaves the same whenever the row is tapped.
        return Item.Result(kind, title, sub, e.logo) {
            AppLog.i("UI", "Zoeken: recent \"${e.title}\"")
            when {
                // Live entries go through playLive, which builds the player list from favourites
                // and the full live list rather than playing the channel alone.
                e.kind == MediaKind.LIVE -> playLive(e.toChannel(creds))
                e.kind == MediaKind.MOVIE -> startActivity(
                    VodDetailActivity.intent(this@SearchActivity, e.toChannel(creds)))
                // Episodes with a series id open the series detail screen; without one, the
                // episode plays directly from its stored resume position.
                !e.seriesId.isNullOrBlank() -> startActivity(
                    Intent(this@SearchActivity, SeriesDetailActivity::class.java)
                        .putExtra(SeriesDetailActivity.EXTRA_ID, e.seriesId)
                        .putExtra(SeriesDetailActivity.EXTRA_NAME, e.seriesName ?: e.title)
                        .putExtra(SeriesDetailActivity.EXTRA_LOGO, e.logo))
                else -> PlayerLauncher.open(this@SearchActivity, listOf(e.toChannel(creds)), 0, null, null, e.resumeMs)
            }
        }
    }

    private fun runSearch() {
        // Captures query now; after the scan, the coroutine compares this copy with query to
        // detect that newer input has arrived.
        val q = query
        val terms = ListSearch.terms(q)
        // Having no terms and having no playlist both lead to the idle screen, which itself
        // chooses between the settings prompt and the history view.
        if (terms.isEmpty()) { showIdle(); return }
        if (!hasPlaylist()) { showIdle(); return }
        // Skeleton alleen zolang de index nog niet klaar is (eerste keystroke).
        if (!sources.isCompleted) adapter.submit(List(5) { Item.Skeleton })
        // Vorige run annuleren, zodat een ingehaalde query niet alsnog afrondt.
        searchJob?.cancel()
        // The job is stored so that the next runSearch, or an emptied field, can cancel it; being
        // in lifecycleScope, it also ends when the activity is destroyed.
        searchJob = lifecycleScope.launch {
            // The first searches wait here for the index to finish loading; later runs get the
            // completed value at once.
            val src = sources.await()
            val hideAdult = prefs.getBoolean("hide_adult", true)
            val ctx = applicationContext
            // Matching and ranking run on the Default dispatcher, which keeps the main thread free
            // while the whole catalogue is scanned.
            val results = withContext(Dispatchers.Default) {
                src.search(ctx, terms, hideAdult)
            }
            // Rendeer alleen als dit nog de actuele query is — anders kon een
            // ingehaalde achtergrondscan de lijst overschrijven nadat de gebruiker
            // al iets anders had getypt.
            if (q != query || isFinishing) return@launch
            // Only results of the current query are kept, so a "show all" tap re-renders exactly
            // what is on screen.
            lastResults = results
            render(q, results)
        }
    }

    /**
     * Bouwt de gegroepeerde lijst. Per groep een beperkt aantal rijen plus een
     * "alles tonen"-rij die de groep uitklapt. [focusAfter] >= 0: focus daarop
     * ná renderen (D-pad-voortgang na uitklappen).
     */
    private fun render(q: String, r: Results, focusAfter: Int = -1) {
        // Builds all rows from scratch on each call. The group order is fixed as channels, movies,
        // series, and an empty group adds no header.
        val out = ArrayList<Item>()

        if (r.live.isNotEmpty()) {
            out.add(Item.Section(getString(R.string.search_section_channels)))
            // SearchGroups decides, from the hit count and the expanded state, how many rows a
            // group shows and whether a "show all" row follows.
            val show = SearchGroups.visible(r.live.size, expanded.contains(Kind.LIVE))
            for (i in 0 until show) {
                val c = r.live[i]
                out.add(Item.Result(Kind.LIVE, DisplayName.guideChannel(c.name),
                    nowLine(c.url) ?: DisplayName.category(c.group), c.logo) {
                    remember(q)
                    AppLog.i("UI", "Zoeken: zender \"${c.name}\" (${i + 1}/${r.live.size})")
                    // The player receives all ranked channel hits with the tapped index, not only
                    // the visible rows, so zapping moves through every search result.
                    PlayerLauncher.open(this@SearchActivity, r.live, i)
                })
            }
            if (SearchGroups.showMore(r.live.size, expanded.contains(Kind.LIVE)))
                out.add(moreItem(Kind.LIVE, r.live.size, q))
        }

        if (r.movies.isNotEmpty()) {
            out.add(Item.Section(getString(R.string.search_section_movies)))
            val show = SearchGroups.visible(r.movies.size, expanded.contains(Kind.MOVIE))
            for (i in 0 until show) {
                val c = r.movies[i]
                out.add(Item.Result(Kind.MOVIE, DisplayName.media(c.name, c.year),
                    ListUi.metaLine(this, c.group, c.year, c.rating), c.logo) {
                    remember(q)
                    AppLog.i("UI", "Zoeken: film \"${c.name}\"")
                    startActivity(VodDetailActivity.intent(this@SearchActivity, c))
                })
            }
            if (SearchGroups.showMore(r.movies.size, expanded.contains(Kind.MOVIE)))
                out.add(moreItem(Kind.MOVIE, r.movies.size, q))
        }

        if (r.series.isNotEmpty()) {
            out.add(Item.Section(getString(R.string.search_section_series)))
            val show = SearchGroups.visible(r.series.size, expanded.contains(Kind.SERIES))
            for (i in 0 until show) {
                val s = r.series[i]
                out.add(Item.Result(Kind.SERIES, DisplayName.media(s.name, s.year),
                    ListUi.metaLine(this, s.group, s.year, s.rating), s.logo) {
                    remember(q)
                    AppLog.i("UI", "Zoeken: serie \"${s.name}\"")
                    // Series open SeriesDetailActivity with their id, name and logo; recent
                    // episode rows send the same three extras.
                    startActivity(
                        Intent(this@SearchActivity, SeriesDetailActivity::class.java)
                            .putExtra(SeriesDetailActivity.EXTRA_ID, s.id)
                            .putExtra(SeriesDetailActivity.EXTRA_NAME, s.name)
                            .putExtra(SeriesDetailActivity.EXTRA_LOGO, s.logo))
                })
            }
            if (SearchGroups.showMore(r.series.size, expanded.contains(Kind.SERIES)))
                out.add(moreItem(Kind.SERIES, r.series.size, q))
        }

        // When every group is empty, a single state row is shown whose title includes the query.
        if (out.isEmpty()) {
            out.add(Item.State(
                R.drawable.search_ic_empty,
                getString(R.string.search_empty_title, q),
                getString(R.string.search_empty_sub),
            ))
        }
        adapter.submit(out)
        if (focusAfter >= 0) {
            // Na de layout naar de positie scrollen en focus erop.
            list.post {
                list.scrollToPosition(focusAfter)
                list.post { list.findViewHolderForAdapterPosition(focusAfter)?.itemView?.requestFocus() }
            }
        }
    }

    /** Rij "alles tonen (N)"; klapt [kind] open bij tik. */
    private fun moreItem(kind: Kind, total: Int, q: String): Item.More {
        // total is the group's full hit count: 23 hits give a label formatted with 23, even though
        // fewer rows are visible.
        val label = getString(R.string.search_show_all, total)
        return Item.More(label) {
            // The position is read before expanding. With a header at 0 and results at 1 to 3, the
            // More row sits at 4; after re-rendering, position 4 holds the first newly revealed
            // result, which then gets focus.
            val focusAfter = adapter.positionOfMore(kind)
            expanded.add(kind)
            // Re-renders from lastResults without scanning again; nothing happens if no results
            // are stored.
            lastResults?.let { render(q, it, focusAfter) }
        }
    }

    private fun playLive(target: Channel) {
        // Zapband met favorieten opbouwen; bij een fout alleen de zender zelf.
        lifecycleScope.launch {
            // Builds the list and start index off the main thread. Any failure, including one from
            // the index load, falls back to playing only the target at index 0.
            val (list, index) = withContext(Dispatchers.IO) {
                try {
                    val liveAll = sources.await().liveList
                    val store = Favorites(this@SearchActivity)
                    val fav = NowOnTv.favoriteChannels(liveAll, store::isFavorite, 500)
                    HomeZap.listFor(target, fav, liveAll)
                } catch (t: Throwable) { listOf(target) to 0 }
            }
            // The activity may have closed while the list was being built; in that case nothing is
            // launched.
            if (isFinishing || isDestroyed) return@launch
            PlayerLauncher.open(this@SearchActivity, list, index)
        }
    }

    /** EPG-regel met het huidige programma voor een stream-URL, of null als niet beschikbaar. */
    private fun nowLine(url: String): String? {
        // Returns null in three cases: the URL gives no stream id, there is no cached guide or
        // current programme for it, or the programme title is blank.
        val streamId = Epg.streamId(url) ?: return null
        val now = EpgCache.get(streamId)?.let { NowOnTv.current(it, System.currentTimeMillis()) }
            ?: return null
        val title = now.title.takeIf { it.isNotBlank() } ?: return null
        return getString(R.string.home_now_line, title)
    }

    // ── On-device zoek-geschiedenis ──

    private fun history(): List<String> = try {
        // A missing preference parses as an empty array; optString turns absent entries into blank
        // strings, which are dropped, and malformed JSON yields an empty list.
        val arr = JSONArray(prefs.getString(PREF_HISTORY, "[]"))
        (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    } catch (t: Throwable) { emptyList() }

    /** Zoekopdracht via [SearchHistory] vooraan in de geschiedenis zetten. */
    private fun remember(q: String) {
        // Reads the stored list, lets SearchHistory.push produce the new list, and writes it back
        // as JSON with apply, which does not wait for the disk write.
        val updated = SearchHistory.push(history(), q)
        prefs.edit().putString(PREF_HISTORY, JSONArray(updated).toString()).apply()
    }

    /** Eén bron voor alle zoekgroepen. Bij dezelfde lijst (identiteit) wordt de
     *  gecachte index hergebruikt, anders eenmalig opnieuw gebouwd. Ontbreekt de
     *  kanaallijst in het geheugen, dan voedt de schijfcache de index. */
    class SearchSources(
        /** Ruwe kanaallijst, voor de zapband. */
        val liveList: List<Channel>,
        private val live: ListIndex<Channel>?,
        private val vod: ListIndex<Channel>?,
        private val series: ListIndex<Series>?,
    ) {
        /**
         * Searches the three groups one after another with the same terms; a group without an
         * index returns an empty list.
         */
        fun search(context: Context, terms: List<String>, hideAdult: Boolean): Results {
            val liveRes = searchRun(context, terms, hideAdult, live, HiddenCategories.Section.LIVE)
            val movieRes = searchRun(context, terms, hideAdult, vod, HiddenCategories.Section.VOD)
            val seriesRes = searchRun(context, terms, hideAdult, series, HiddenCategories.Section.SERIES)
            return Results(liveRes, movieRes, seriesRes)
        }

        private fun <T> searchRun(context: Context, terms: List<String>, hideAdult: Boolean,
                                  idx: ListIndex<T>?, section: HiddenCategories.Section): List<T> {
            if (idx == null) return emptyList()
            // Hidden categories are read per section on every search; if reading fails, nothing is
            // hidden.
            val hidden = try { HiddenCategories.get(context, section) } catch (t: Throwable) { emptySet() }
            // Writes the hidden set onto the index object, which is the process-wide cached
            // instance, so it stays set until the next search overwrites it.
            idx.hiddenGroups = hidden
            val candidates = idx.select(terms, hideAdult)
            // select narrows the candidates, and SearchRank.rank orders them using each item's
            // search key; its results are indices that are mapped back to items.
            return SearchRank.rank(candidates, idx::searchKeyAt, terms).map { idx.items[it] }
        }

        companion object {
            // Proceswijd gecachet: een latere aanroep met dezelfde lijst
            // hergebruikt de index i.p.v. opnieuw te normaliseren.
            @Volatile private var liveCache: ListIndex<Channel>? = null
            @Volatile private var vodCache: ListIndex<Channel>? = null
            @Volatile private var seriesCache: ListIndex<Series>? = null

            /**
             * Returns hit when it is non-null and calls build otherwise; callers pass a hit only
             * when the cached index wraps the very same list instance.
             */
            private fun <T> cached(list: List<T>, build: () -> ListIndex<T>,
                                   hit: ListIndex<T>?): ListIndex<T> = hit ?: build()

            fun load(context: Context): SearchSources {
                // 1) Geheugen-snapshot als waarheid, 2) anders de koude
                //    schijfcache als bron voor de index.
                val memLive = ChannelStore.all.takeIf { it.isNotEmpty() }
                // Live index: a non-empty in-memory list reuses liveCache if it wraps that same
                // instance, and otherwise a new index replaces the cache. With an empty in-memory
                // list, any cached index is used as it is; failing both, the disk cache is indexed
                // and cached. An empty or missing disk list leaves the index null.
                val liveIdx = when {
                    memLive != null ->
                        cached(memLive, { channelIndex(memLive) }, liveCache.takeIf { it?.items === memLive })
                            .also { if (it !== liveCache) liveCache = it }
                    liveCache != null -> liveCache
                    else -> ChannelSource.readCache(context)?.takeIf { it.isNotEmpty() }
                        ?.let { disk -> channelIndex(disk).also { liveCache = it } }
                }

                // A read failure counts as having no movies; an empty list also leaves the index
                // null.
                val vodList = try { MediaCache.readVod(context) } catch (t: Throwable) { null }
                val vodIdx = vodList?.takeIf { it.isNotEmpty() }?.let { list ->
                    cached(list, { channelIndex(list) }, vodCache.takeIf { it?.items === list })
                        .also { if (it !== vodCache) vodCache = it }
                }

                val seriesList = try { MediaCache.readSeries(context) } catch (t: Throwable) { null }
                val seriesIdx = seriesList?.takeIf { it.isNotEmpty() }?.let { list ->
                    cached(list, {
                        // Series are indexed by name and group, with their adult flag and a key
                        // derived from the series id.
                        ListIndex(list, { it.name }, { it.group },
                            { ListAdult.isAdult(it.adult, it.group) },
                            // Sleutel op serie-ID.
                            { StreamKey.series(it.id) })
                    }, seriesCache.takeIf { it?.items === list })
                        .also { if (it !== seriesCache) seriesCache = it }
                }

                // A count of zero means that group has no index.
                AppLog.i("UI", "Zoeken: index klaar (${liveIdx?.size ?: 0} zenders, " +
                    "${vodIdx?.size ?: 0} films, " +
                    "${seriesIdx?.size ?: 0} series)")
                // liveList comes from the chosen index, so playLive's zap list and the searched
                // channels are the same list.
                return SearchSources(
                    liveList = liveIdx?.items ?: emptyList(),
                    live = liveIdx, vod = vodIdx, series = seriesIdx)
            }

            /**
             * Channels and movies share this index shape, keyed by their stream URL.
             */
            private fun channelIndex(list: List<Channel>) = ListIndex(list,
                name = { it.name }, group = { it.group },
                adult = { ListAdult.isAdult(it.adult, it.group) },
                key = { StreamKey.of(it.url) })
        }
    }

    /** Gerangschikte hits per type (via [SearchRank]). */
    class Results(val live: List<Channel>, val movies: List<Channel>, val series: List<Series>)

    /** Eén verticale, gegroepeerde lijst voor alle rijtypes. */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced as a whole by submit and never changed in place.
         */
        private var items: List<Item> = emptyList()

        fun submit(newItems: List<Item>) {
            items = newItems
            // Rebinds every row; with no item animator set, there is no change animation to keep.
            notifyDataSetChanged()
        }

        /** Adapter-positie van de "alles tonen"-rij voor [kind], voor focus-beheer. */
        fun positionOfMore(kind: Kind): Int {
            // Returns the position after the last Result of kind, which in render's layout is that
            // group's More row; returns -1 when the kind has no rows.
            var last = -1
            for ((i, it) in items.withIndex()) if (it is Item.Result && it.kind == kind) last = i
            return if (last >= 0) last + 1 else -1
        }

        override fun getItemCount() = items.size
        /**
         * These type numbers must match the layouts chosen in onCreateViewHolder.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is Item.Section -> 0
            is Item.Chips -> 1
            is Item.Result -> 2
            is Item.More -> 3
            is Item.State -> 4
            Item.Skeleton -> 5
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = when (viewType) {
                0 -> R.layout.search_section
                1 -> R.layout.search_chips
                2 -> R.layout.search_row
                3 -> R.layout.search_more
                4 -> R.layout.search_state
                else -> R.layout.search_skeleton
            }
            val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            // Press animation is added only to result rows, and only off TV.
            if (viewType == 2 && !isTv) Motion.pressable(v)
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            when (val item = items[position]) {
                is Item.Section -> {
                    v.findViewById<TextView>(R.id.searchSectionTitle).text = item.title.uppercase(Locale.getDefault())
                    val action = v.findViewById<TextView>(R.id.searchSectionAction)
                    if (item.action != null && item.onAction != null) {
                        action.text = item.action
                        action.visibility = View.VISIBLE
                        action.setOnClickListener { item.onAction.invoke() }
                    } else action.visibility = View.GONE
                }
                is Item.Chips -> {
                    val cg = v as ChipGroup
                    // Chips are rebuilt on every bind, because a recycled group may still hold
                    // chips from an earlier history list.
                    cg.removeAllViews()
                    for (q in item.queries) {
                        val chip = LayoutInflater.from(cg.context)
                            .inflate(R.layout.search_chip, cg, false) as Chip
                        chip.text = q
                        chip.setOnClickListener {
                            // setText runs the TextWatcher, which updates query and posts a
                            // debounce; that post is removed right away, so the search runs now
                            // with the chip's query.
                            input.setText(q)
                            input.setSelection(input.text.length)
                            handler.removeCallbacks(debounce)
                            runSearch()
                        }
                        cg.addView(chip)
                    }
                }
                is Item.Result -> bindResult(v, item)
                is Item.More -> {
                    (v as TextView).text = item.label
                    v.setOnClickListener { item.onClick() }
                }
                is Item.State -> {
                    v.findViewById<ImageView>(R.id.searchStateIcon).setImageResource(item.icon)
                    v.findViewById<TextView>(R.id.searchStateTitle).text = item.title
                    val sub = v.findViewById<TextView>(R.id.searchStateSub)
                    sub.text = item.sub
                    sub.visibility = if (item.sub.isNullOrBlank()) View.GONE else View.VISIBLE
                    val btn = v.findViewById<MaterialButton>(R.id.searchStateButton)
                    if (item.button != null && item.onButton != null) {
                        btn.text = item.button
                        btn.visibility = View.VISIBLE
                        btn.setOnClickListener { item.onButton.invoke() }
                    } else btn.visibility = View.GONE
                    // The appear effect runs on every bind of a state row, including rebinds after
                    // submit.
                    Motion.appear(v)
                }
                Item.Skeleton -> Unit // statische laag
            }
        }

        /** Zender = breed logo; film en serie = staande poster. */
        private fun bindResult(v: View, item: Item.Result) {
            // Holders are reused across kinds, so size, margins, scale type and padding are set on
            // every bind for both the poster and the logo case.
            val img = v.findViewById<ImageView>(R.id.searchRowImage)
            val d = v.resources.displayMetrics.density
            val poster = item.kind != Kind.LIVE
            img.layoutParams = img.layoutParams.apply {
                // Sizes are dp times density: at density 2.0, a poster is 96 by 144 px and a
                // channel logo 128 by 96 px.
                width = ((if (poster) 48 else 64) * d).toInt()
                height = ((if (poster) 72 else 48) * d).toInt()
            }.also {
                // Posters get 8 dp on each side and logos none; logos instead get 6 dp of inner
                // padding and are fitted rather than cropped.
                val margin = (if (poster) 8 * d else 0f).toInt()
                (it as ViewGroup.MarginLayoutParams).marginStart = margin
                it.marginEnd = margin
            }
            img.scaleType = if (poster) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            val pad = if (poster) 0 else (6 * d).toInt()
            img.setPadding(pad, pad, pad, pad)

            val url = item.image
            // Coil shows the placeholder while loading and on error. Without a URL, dispose
            // cancels any request still pending from the row's previous binding before the
            // placeholder is set, so an old image cannot arrive late.
            if (!url.isNullOrBlank()) {
                Coil.imageLoader(img.context).enqueue(ImageRequest.Builder(img.context).data(url)
                    .target(img).placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder).build())
            } else { img.dispose(); img.setImageResource(R.drawable.ic_tv_placeholder) }

            v.findViewById<TextView>(R.id.searchRowTitle).text = item.title
            val sub = v.findViewById<TextView>(R.id.searchRowSub)
            sub.text = item.sub
            sub.visibility = if (item.sub.isNullOrBlank()) View.GONE else View.VISIBLE
            // schermlezer: titel en ondertitel samen
            v.contentDescription = listOfNotNull(item.title, item.sub).joinToString(", ")
            // The haptic tap runs only off TV; the row's own closure then does the work.
            v.setOnClickListener {
                if (!isTv) Haptics.tap(it)
                item.onClick()
            }
        }
    }

    companion object {
        /**
         * Preference key for the JSON history array.
         */
        private const val PREF_HISTORY = "search_history"
        // Korte debounce: lang genoeg om spraak-/plakrommel te bundelen, kort
        // genoeg dat typen direct aanvoelt.
        private const val SEARCH_DEBOUNCE_MS = 250L
    }
}
