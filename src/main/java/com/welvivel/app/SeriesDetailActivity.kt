/*
 * Shows one series from the Xtream account: the intent extras fill the title, poster and meta
 * chips at once, and load() then fetches the full details on the IO dispatcher. On success it
 * keeps only non-empty seasons, builds one chip per season and hands the chosen season's rows to
 * the adapter. It also picks a suggested episode through SeriesPlan to label the play button.
 * Playback goes through playEpisodes, which records the episode to refocus when onResume later
 * rereads watch status. The season and scroll offset saved on rotation wait in pendingSeason and
 * pendingScrollY until load's result arrives.
 */
package com.welvivel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Detailscherm van een geselecteerde serie: posterheader, seizoenschips en
// de afleveringen van het gekozen seizoen. Een klik op een aflevering speelt
// die aflevering af; de rest van het seizoen gaat mee als wachtrij.
class SeriesDetailActivity : AppCompatActivity(), EdgeToEdge.DrawsBehindStatusBar {
    private lateinit var adapter: SeriesEpisodeAdapter
    private lateinit var listView: RecyclerView
    private lateinit var chips: ChipGroup
    private lateinit var metaChips: ChipGroup
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var logoView: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var heroTint: View
    private lateinit var state: ListStateView
    private lateinit var favButton: MaterialButton
    private lateinit var playButton: MaterialButton
    /**
     * The episode suggested by SeriesPlan.choose; null until updatePlan runs, and while null the
     * play action is left out of the series menu and playPlan does nothing.
     */
    private var plan: SeriesPlay? = null
    private lateinit var plot: TextView
    private lateinit var plotToggle: MaterialButton
    /**
     * The last text given to setupPlot, so renderMeta only rebuilds the plot view and its toggle
     * when the text really changes.
     */
    private var plotShown: String? = null
    private lateinit var credits: TextView
    private lateinit var trailerButton: MaterialButton
    private lateinit var castHeader: TextView
    private lateinit var castChips: ChipGroup
    private lateinit var scroll: NestedScrollView
    /**
     * The running fetch; load() cancels it first, so a retry never lets two results race to fill
     * the seasons.
     */
    private var loadJob: Job? = null
    private var detail: SeriesDetail? = null
    /**
     * Set by load() from the saved login; null means no Xtream account, and then episodeUrl and
     * playEpisodes return nothing.
     */
    private var creds: Xtream.Credentials? = null
    private var tv = false
    private lateinit var favorites: Favorites

    /**
     * Stays empty when the license gate fails before it is read, which onKeyUp uses to ignore the
     * menu key.
     */
    internal var seriesId = ""
    private var seriesName = ""
    private var seriesLogo: String? = null

    // Alle seizoenen, de gekozen seizoen-index erin, en de afleveringen
    // van dat seizoen (wat de adapter toont en waaruit playback haar
    // wachtrij opbouwt).
    private var seasons: Map<Int, List<Episode>> = emptyMap()
    /**
     * The keys of `seasons` in iteration order; a chip's tag and `selected` are positions in this
     * list, not season numbers.
     */
    private var seasonKeys: List<Int> = emptyList()
    /**
     * Index into seasonKeys of the shown season; the chip listener compares against it to skip
     * chips checked by code.
     */
    private var selected = 0
    private var currentEpisodes: List<Episode> = emptyList()
    private var autoplay = false

    // De eerste onResume na onCreate overslaan; pas bij terugkeer opnieuw inlezen.
    private var resumedOnce = false

    // Na een afspeeluitstap de gevolgde aflevering terugvinden in de
    // huidige UI-status van deze detailpagina.
    private var focusEpisodeAfterPlayer: String? = null

    // Kijkstatus per streamsleutel van de afleveringen.
    internal var watch: Map<String, WatchEntry> = emptyMap()

    /**
     * Season index and scroll offset from a restored state; -1 means nothing to restore, and
     * load() resets both after use.
     */
    private var pendingSeason = -1
    private var pendingScrollY = -1
    companion object {
        const val EXTRA_ID = "seriesId"
        const val EXTRA_NAME = "seriesName"
        const val EXTRA_LOGO = "seriesLogo"
        const val EXTRA_YEAR = "seriesYear"
        const val EXTRA_RATING = "seriesRating"
        const val EXTRA_GROUP = "seriesGroup"
        const val EXTRA_GENRE = "seriesGenre"
        const val EXTRA_BACKDROP = "seriesBackdrop"

        // Start na het laden meteen de voorgestelde aflevering.
        const val EXTRA_AUTOPLAY = "seriesAutoplay"

        private const val STATE_SEASON = "state_season"
        private const val STATE_SCROLL = "state_scroll"

        // Intent voor het detailscherm van `serie`.
        fun intent(context: android.content.Context, serie: Series): android.content.Intent =
            android.content.Intent(context, SeriesDetailActivity::class.java)
                .putExtra(EXTRA_ID, serie.id)
                .putExtra(EXTRA_NAME, serie.name)
                .putExtra(EXTRA_LOGO, serie.logo)
                .putExtra(EXTRA_YEAR, serie.year ?: 0)
                .putExtra(EXTRA_RATING, serie.rating ?: 0.0)
                .putExtra(EXTRA_GROUP, serie.group)
                .putExtra(EXTRA_GENRE, serie.genre)
                .putExtra(EXTRA_BACKDROP, serie.backdrop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate refuses, no layout or lateinit field is set up, which is why onResume,
        // onSaveInstanceState and onRestoreInstanceState check listView.isInitialized before
        // touching them.
        if (!License.gate(this)) return

        seriesId = intent.getStringExtra(EXTRA_ID) ?: ""
        seriesLogo = intent.getStringExtra(EXTRA_LOGO)
        seriesName = intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.list_series_fallback)
        if (seriesId.isBlank()) {
            finish()
            return
        }
        setContentView(R.layout.activity_series_detail)
        // `MediaTransition.ready` is called from the poster's `onDone` callback.
        MediaTransition.postpone(this)
        AppLog.i("UI", "Serie detail: \"$seriesName\"")
        tv = TvMode.isTv(this)
        // Only a fresh start autoplays; after a rotation savedInstanceState is non-null, so the
        // episode does not start a second time.
        autoplay = savedInstanceState == null && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)

        EdgeToEdge.padTop(findViewById(R.id.seriesTopBar))

        val year = intent.getIntExtra(EXTRA_YEAR, 0).takeIf { it > 0 }
        findViewById<TextView>(R.id.detailTitle).text = DisplayName.media(seriesName, year)
        logoView = findViewById(R.id.detailLogo)
        backdrop = findViewById(R.id.seriesBackdrop)
        heroTint = findViewById(R.id.seriesHeroTint)
        chips = findViewById(R.id.detailChips)
        metaChips = findViewById(R.id.seriesChips)
        status = findViewById(R.id.detailStatus)
        progress = findViewById(R.id.detailProgress)
        plot = findViewById(R.id.seriesPlot)
        plotToggle = findViewById(R.id.seriesPlotToggle)
        // Op TV geen startmarge voor de plot-knop.
        if (TvMode.isTv(this)) (plotToggle.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let {
            it.marginStart = 0
            plotToggle.layoutParams = it
        }
        credits = findViewById(R.id.seriesCredits)
        castHeader = findViewById(R.id.seriesCastHeader)
        castChips = findViewById(R.id.seriesCastChips)
        scroll = findViewById(R.id.seriesScroll)
        MediaDetailUi.fadeTopBar(scroll, findViewById(R.id.seriesTopBar))
        // Example at density 2: edge is 96 px; with scrollY 500 and a height of 1000, min is 596
        // and max is 1404, so a focused view whose bottom is at 1500 scrolls the view down by 96.
        if (TvMode.isTv(this)) {
            // Houd de gefocuste view binnen de scrollview zichtbaar, met een
            // marge van 48dp aan boven- en onderkant.
            val edge = (48 * resources.displayMetrics.density).toInt()
            scroll.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
                if (focused == null || focused == scroll) return@addOnGlobalFocusChangeListener
                // Walks up the parents so only views inside the scroll view move it; focus
                // elsewhere, such as the top bar, is ignored.
                var parent = focused.parent
                while (parent != null) {
                    if (parent === scroll) {
                        // Posted so the rectangle is measured after the focus change has been laid
                        // out.
                        scroll.post {
                            val visible = android.graphics.Rect()
                            focused.getDrawingRect(visible)
                            scroll.offsetDescendantRectToMyCoords(focused, visible)
                            val min = scroll.scrollY + edge
                            val max = scroll.scrollY + scroll.height - edge
                            if (visible.bottom > max) {
                                scroll.smoothScrollBy(0, visible.bottom - max)
                            } else if (visible.top < min && visible.top > edge) {
                                scroll.smoothScrollBy(0, visible.top - min)
                            }
                        }
                        break
                    }
                    parent = parent.parent
                }
            }
        }
        state = ListStateView(this)
        favorites = Favorites(this)
        favButton = findViewById(R.id.detailFav)
        playButton = findViewById(R.id.seriesPlay)
        trailerButton = findViewById(R.id.seriesTrailer)
        intent.getStringExtra(EXTRA_BACKDROP)?.let { MediaDetailUi.loadBackdrop(backdrop, it) }
        // hasBackdrop is passed as a lambda, so it is evaluated when the poster loads and can see
        // details that arrived in the meantime.
        MediaDetailUi.loadPoster(
            logoView, seriesLogo, backdrop, heroTint, { hasBackdrop() },
            onDone = { MediaTransition.ready(this, logoView) },
        )
        // Called before load() so the chips show the intent values, with a loading text as the
        // plot, until the details arrive.
        renderMeta()

        // Favoriet-knop: togglet de favoriet voor de hele serie (niet per
        // aflevering).
        favButton.setOnClickListener {
            MediaActions.toggleFavorite(
                this,
                favButton,
                favorites,
                StreamKey.series(seriesId),
                seriesName,
            ) { updateFavButton() }
        }
        updateFavButton()

        playButton.setOnClickListener { playPlan() }
        trailerButton.setOnClickListener { detail?.trailer?.let { MediaDetailUi.openTrailer(this, it) } }
        findViewById<android.widget.ImageButton>(R.id.detailBack).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        findViewById<android.widget.ImageButton>(R.id.seriesMore).setOnClickListener {
            showSeriesActions()
        }
        ListUi.setupCastButton(this, findViewById(R.id.castButton))

        listView = findViewById(R.id.detailList)
        // Both callbacks get positions in currentEpisodes, the list that rows() built the adapter
        // from.
        adapter = SeriesEpisodeAdapter(
            onClick = { idx -> play(idx) },
            onLongPress = { idx, anchor -> showEpisodeActions(idx, anchor) },
        )
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        // Wissel van seizoen: pas de lijst toe zodra een ander seizoen gekozen wordt.
        chips.setOnCheckedStateChangeListener { group, checkedIds ->
            val id = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val idx = group.findViewById<Chip>(id)?.tag as? Int ?: return@setOnCheckedStateChangeListener
            // rebuildSeasonChips sets `selected` before it checks a chip, so checking by code ends
            // here and load() applies the season itself. A user tap, or playPlan checking another
            // chip, passes this test and switches the list.
            if (idx != selected) {
                AppLog.i("UI", "Seizoen: ${seasonKeys.getOrNull(idx) ?: idx}")
                Haptics.tick(group.findViewById(id))
                applySeason(idx)
            }
        }
        if (tv) {
            playButton.isFocusedByDefault = true
            // Posted so the focus request runs once the button is attached and laid out.
            playButton.post { playButton.requestFocus() }
            ListUi.tvStartFocus(this) { playButton }
        }
        load()
    }

    // Is er een backdrop, uit de intent of uit de geladen serie-details?
    private fun hasBackdrop(): Boolean =
        intent.getStringExtra(EXTRA_BACKDROP)?.isNotBlank() == true ||
            detail?.backdrop?.isNotBlank() == true

    private fun updateFavButton() {
        val isFav = favorites.isFavoriteKey(StreamKey.series(seriesId))
        favButton.setIconResource(if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star_outline)
        favButton.contentDescription = getString(
            if (isFav) R.string.list_fav_remove_desc else R.string.list_fav_add_desc,
            seriesName,
        )
    }

    // Vult meta-chips, plot, regisseur, cast en trailerknop; de intent-extra's
    // dienen als terugval zolang de details niet geladen zijn.
    private fun renderMeta() {
        val d = detail
        val year = d?.year ?: intent.getIntExtra(EXTRA_YEAR, 0).takeIf { it > 0 }
        val rating = d?.rating ?: intent.getDoubleExtra(EXTRA_RATING, 0.0).takeIf { it > 0 }
        // Genre falls back from the details to the genre extra and then to the category group
        // name.
        val genre = d?.genre ?: intent.getStringExtra(EXTRA_GENRE)
            ?: DisplayName.category(intent.getStringExtra(EXTRA_GROUP))
        MediaDetailUi.fillChips(metaChips, MediaDetailUi.metaChips(this, year, null, rating, genre))

        val text = when {
            d == null -> getString(R.string.list_vod_info_loading)
            d.plot.isNullOrBlank() -> getString(R.string.media_no_plot)
            else -> d.plot
        }
        if (text != plotShown) {
            plotShown = text
            MediaDetailUi.setupPlot(
                plot, plotToggle, text,
                resources.getInteger(R.integer.media_plot_lines),
            )
        }
        val director = d?.director
        // With no director the text is emptied and the view hidden, so an old credit line never
        // stays visible.
        credits.text = director?.let { getString(R.string.list_vod_director, it) }.orEmpty()
        credits.visibility = if (director.isNullOrBlank()) View.GONE else View.VISIBLE
        val cast = MediaDetailUi.castNames(d?.cast)
        castHeader.visibility = if (cast.isEmpty()) View.GONE else View.VISIBLE
        MediaDetailUi.fillChips(castChips, cast)
        // The button is hidden when canShowTrailer rejects the trailer, and showSeriesActions
        // checks that visibility before it offers a trailer action.
        trailerButton.visibility = if (MediaDetailUi.canShowTrailer(this, d?.trailer)) {
            View.VISIBLE
        } else View.GONE
    }

    // Laadt de serie-details (seizoenen + afleveringen). Bij succes worden de
    // seizoen-chips opgebouwd en het startseizoen getoond.
    private fun load() {
        loadJob?.cancel()
        state.hideError()
        val c = Xtream.fromPrefs(this)
        creds = c
        if (c == null) {
            // Geen Xtream-login: toon een melding met een knop naar de
            // instellingen.
            val hasGeneric = getSharedPreferences("settings", MODE_PRIVATE)
                .getString("playlist_url", null).orEmpty().isNotBlank()
            val headline = getString(
                if (hasGeneric) R.string.list_err_xtream_only
                else R.string.list_status_set_playlist_settings,
            )
            state.showMessage(
                headline,
                getString(R.string.list_action_settings),
                { ListUi.openSettings(this) },
            )
            status.text = ""
            return
        }

        status.text = getString(R.string.list_status_episodes_loading)
        progress.visibility = View.VISIBLE
        // Alleen de laadweergave tonen als er nog geen seizoenen zijn.
        if (seasonKeys.isEmpty()) state.showLoading(true)
        loadJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The watch snapshot is stored before the series fetch starts.
                watch = ListUi.watchSnapshot(this@SeriesDetailActivity)
                // runCatching turns any fetch exception into a Result, which the onFailure branch
                // below classifies.
                runCatching { Xtream.fetchSeriesDetail(c, seriesId) }
            }
            progress.visibility = View.GONE
            state.showLoading(false)
            result.onSuccess { d ->
                detail = d
                // The fetched backdrop is only used when the intent gave none, so an image that is
                // already showing is not replaced.
                d.backdrop?.takeIf { intent.getStringExtra(EXTRA_BACKDROP).isNullOrBlank() }?.let {
                    MediaDetailUi.loadBackdrop(backdrop, it)
                }
                // The onDone callback is empty because the shared-element transition was already
                // released by the first loadPoster call in onCreate.
                if (seriesLogo.isNullOrBlank()) d.cover?.takeIf { it.isNotBlank() }?.let {
                    MediaDetailUi.loadPoster(logoView, it, backdrop, heroTint, ::hasBackdrop) { }
                }
                renderMeta()
                // Lege seizoenen weglaten: geen chip voor een leeg seizoen.
                seasons = d.seasons
                    .filterValues { it.isNotEmpty() }
                seasonKeys = seasons.keys.toList()
                if (seasonKeys.isEmpty()) {
                    status.text = ""
                    // Runs before the message so the play button is updated too; when no plan is
                    // chosen, seasonKeys is empty and the button is disabled.
                    updatePlan()
                    state.showMessage(
                        getString(R.string.list_status_no_episodes),
                        getString(R.string.common_retry),
                        { load() },
                    )
                    return@onSuccess
                }
                updatePlan()
                // Kies in deze volgorde: na herstel het bewaarde seizoen, anders
                // het seizoen van de voorgestelde aflevering, anders het eerste seizoen.
                val fromPlan = plan?.episode?.let { seasonKeys.indexOf(it.season) } ?: -1
                val startIdx = when {
                    pendingSeason in seasonKeys.indices -> pendingSeason
                    fromPlan >= 0 -> fromPlan
                    else -> 0
                }
                pendingSeason = -1
                // Chips opbouwen vóór het herstellen van de scrollpositie.
                rebuildSeasonChips(startIdx)
                // rebuildSeasonChips only checks the chip; the listener skips it because
                // `selected` already matches, so the list is filled here.
                applySeason(startIdx)
                // Zero is skipped as well as -1, since a scroll to the top needs no restore.
                if (pendingScrollY > 0) {
                    val y = pendingScrollY
                    pendingScrollY = -1
                    scroll.post { scroll.scrollTo(0, y) }
                }
                // Autoplay: start de voorgestelde aflevering direct.
                if (autoplay) {
                    // Cleared first so a later reload, such as a retry, does not start playback
                    // again.
                    autoplay = false
                    playPlan()
                }
            }
            result.onFailure { e ->
                val err = ListErrors.classify(e, ListUi.isOnline(this@SeriesDetailActivity))
                AppLog.e("Series", "Afleveringen laden mislukt: ${err.kind} (${err.detail ?: "-"})")
                status.text = ""
                ListUi.showLoadError(this@SeriesDetailActivity, state, err) { load() }
            }
        }
    }

    // Kiest de voorgestelde aflevering (hervatten, volgende of starten) en zet
    // de tekst van de afspeelknop.
    private fun updatePlan() {
        val ordered = SeriesPlan.ordered(seasons)
        // A failure to read the watch store counts as no history, so choose gets a null key, false
        // and 0 ms.
        val last = runCatching { WatchStore(this).lastEpisodeOf(seriesId) }.getOrNull()
        plan = SeriesPlan.choose(
            ordered,
            SeriesPlan.episodeIdOf(last?.key),
            last?.watched == true,
            last?.resumeMs ?: 0L,
        )
        val p = plan
        if (p == null) {
            playButton.setText(R.string.media_action_play)
            // Without a plan the button still shows the plain play label, but it is disabled when
            // no season has episodes.
            playButton.isEnabled = seasonKeys.isNotEmpty()
        } else {
            playButton.isEnabled = true
            // Example: a RESUME plan for season 2, episode 5 fills the resume string with 2 and 5.
            playButton.text = getString(
                when (p.kind) {
                    SeriesPlay.Kind.RESUME -> R.string.media_resume_episode
                    SeriesPlay.Kind.NEXT -> R.string.media_next_episode
                    SeriesPlay.Kind.START -> R.string.media_play_episode
                },
                p.episode.season,
                p.episode.episode,
            )
        }
    }

    private fun playPlan() {
        val p = plan ?: return
        // Returns when the plan's episode is no longer in its season's list, for example after
        // empty seasons were filtered out, so idx below is never -1.
        val episodes = seasons[p.episode.season]?.takeIf { list -> list.any { it.id == p.episode.id } }
            ?: return
        val idx = episodes.indexOfFirst { it.id == p.episode.id }
        // Checking the chip makes the listener call applySeason, so the list shows the season that
        // starts playing.
        seasonKeys.indexOf(p.episode.season).takeIf { it >= 0 && it != selected }?.let {
            (chips.getChildAt(it) as? Chip)?.isChecked = true
        }
        // The whole season is passed, so the queue starts at the planned episode within its own
        // season.
        playEpisodes(episodes, idx)
    }

    // Bouw de seizoen-chips op: één single-select Chip per seizoen.
    // Selecteert `checkIndex`, begrensd tot het aantal chips.
    private fun rebuildSeasonChips(checkIndex: Int = 0) {
        chips.removeAllViews()
        val inflater = LayoutInflater.from(this)
        seasonKeys.forEachIndexed { idx, season ->
            val chip = inflater.inflate(R.layout.series_season_chip, chips, false) as Chip
            chip.text = getString(R.string.list_season, season)
            // A fresh id per chip, because the ChipGroup reports checked chips by id and the
            // listener finds the chip by it.
            chip.id = View.generateViewId()
            // The tag is the position in seasonKeys; the listener and playPlan rely on chip order
            // matching that list.
            chip.tag = idx
            chip.chipStrokeWidth = 2 * chip.resources.displayMetrics.density
            chip.chipStrokeColor = ContextCompat.getColorStateList(this, R.color.chip_stroke_plain)
            chips.addView(chip)
        }
        if (chips.childCount > 0) {
            // Example: checkIndex 5 with three chips selects index 2; a negative index selects 0.
            val target = checkIndex.coerceIn(0, chips.childCount - 1)
            selected = target
            (chips.getChildAt(target) as Chip).isChecked = true
            // Scroll de chiprij zodat de gekozen chip in beeld komt.
            chips.post {
                // The chip may be gone when the post runs if the chips were rebuilt, so the scroll
                // is skipped then.
                val chip = chips.getChildAt(target) ?: return@post
                (chips.parent as? View)?.scrollTo(
                    maxOf(0, chip.left - chip.width), 0,
                )
            }
        }
    }

    // Schakel naar seizoen `idx`: stel de afleveringen van dat seizoen in en
    // ververs de lijst en de statusregel.
    private fun applySeason(idx: Int) {
        // Set even when idx has no season, in which case the list and status keep their previous
        // contents.
        selected = idx
        val season = seasonKeys.getOrNull(idx) ?: return
        currentEpisodes = seasons[season].orEmpty()
        adapter.submit(rows())
        // The count is passed twice: once to pick the plural form and once as the format argument.
        status.text = resources.getQuantityString(
            R.plurals.list_count_episodes, currentEpisodes.size, currentEpisodes.size,
        )
    }

    // Streamlink voor aflevering.
    private fun episodeUrl(e: Episode): String? =
        creds?.let { Xtream.episodeUrl(it, e) }

    // Huidige seizoen voorzien van voortgang en gezien-status.
    private fun rows(): List<SeriesEpisodeRow> = currentEpisodes.map { ep ->
        val url = episodeUrl(ep)
        // Watch entries are keyed by StreamKey.of on the episode URL, so rows only match when
        // creds produce the same URL that was stored.
        val entry = if (url != null) watch[StreamKey.of(url)] else null
        // entry?.watched == true turns a missing entry into false, not null.
        SeriesEpisodeRow(ep, entry?.progress, entry?.watched == true, fallbackImage = seriesLogo)
    }

    // Menutoets op de afstandsbediening opent het serie-actiemenu.
    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // A blank seriesId means onCreate stopped early, and the menu would then reach
        // uninitialized fields.
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU && seriesId.isNotBlank()) {
            showSeriesActions()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // Actiemenu voor de hele serie: afspelen, trailer, favoriet en
    // uit verder kijken halen.
    private fun showSeriesActions() {
        val key = StreamKey.series(seriesId)
        val fav = favorites.isFavoriteKey(key)
        val actions = buildList {
            // The action reuses the play button's current label, so it names the same resume, next
            // or start episode.
            plan?.let { add(MediaSheet.Action(R.drawable.media_ic_play, playButton.text.toString()) { playPlan() }) }
            // Takes the trailer only while the trailer button is visible, so the menu and the
            // screen offer the same choices.
            detail?.trailer?.takeIf { trailerButton.visibility == View.VISIBLE }?.let {
                add(
                    MediaSheet.Action(R.drawable.media_ic_trailer, getString(R.string.media_trailer)) {
                        MediaDetailUi.openTrailer(this@SeriesDetailActivity, it)
                    },
                )
            }
            add(
                MediaSheet.Action(
                    if (fav) R.drawable.ic_star_filled else R.drawable.ic_star_outline,
                    getString(if (fav) R.string.media_action_fav_remove else R.string.media_action_fav_add),
                ) {
                    MediaActions.toggleFavorite(this@SeriesDetailActivity, favButton, favorites, key, seriesName) {
                        updateFavButton()
                    }
                },
            )
            // Read when the menu opens; a read failure gives an empty list, which leaves out the
            // remove-from-continue action.
            val serieEpisodes = runCatching { WatchStore(this@SeriesDetailActivity).episodesOf(seriesId) }.getOrDefault(emptyList())
            if (serieEpisodes.isNotEmpty()) {
                add(
                    MediaSheet.Action(R.drawable.media_ic_undo_history, getString(R.string.media_action_remove_continue)) {
                        // The whole series' watch entries are removed together; refreshWatch then
                        // updates the plan and the rows.
                        MediaActions.removeFromContinue(this@SeriesDetailActivity, playButton, serieEpisodes) {
                            refreshWatch()
                        }
                    },
                )
            }
        }
        MediaSheet.show(
            this,
            DisplayName.media(seriesName, dropYear = true),
            null,
            actions,
        )
    }

    // Actiemenu voor één aflevering: afspelen, (on)gezien markeren en uit
    // verder kijken halen.
    private fun showEpisodeActions(index: Int, anchor: View) {
        val e = currentEpisodes.getOrNull(index) ?: return
        // Without creds there is no URL, and so no key to look up watch status, so no menu opens.
        val url = episodeUrl(e) ?: return
        val channel = episodeChannel(e)
        val st = watch[StreamKey.of(url)]
        val actions = buildList {
            add(MediaSheet.Action(R.drawable.media_ic_play, getString(R.string.media_action_play)) { play(index) })
            // Only one of watched or unwatched is offered, chosen by the stored flag; with no
            // entry the mark-watched action is shown.
            if (st?.watched == true) {
                add(
                    MediaSheet.Action(R.drawable.media_ic_visibility_off, getString(R.string.media_action_mark_unwatched)) {
                        MediaActions.markUnwatched(
                            this@SeriesDetailActivity, anchor, channel,
                        ) { refreshWatch() }
                    },
                )
            } else {
                add(
                    MediaSheet.Action(R.drawable.media_ic_check, getString(R.string.media_action_mark_watched)) {
                        markEpisodeWatched(anchor, e)
                    },
                )
            }
            // Removing from continue is only offered when this episode has a watch entry.
            st?.let {
                add(
                    MediaSheet.Action(R.drawable.media_ic_undo_history, getString(R.string.media_action_remove_continue)) {
                        MediaActions.removeFromContinue(this@SeriesDetailActivity, anchor, listOf(it)) {
                            refreshWatch()
                        }
                    },
                )
            }
        }
        MediaSheet.show(
            this,
            getString(R.string.media_episode_line, e.episode, e.title),
            getString(R.string.list_episode_subtitle, e.season, e.episode),
            actions,
        )
    }

    private fun markEpisodeWatched(anchor: View, e: Episode) {
        // The series id and name go along so the entry is tied to this series, which
        // episodesOf(seriesId) later reads back.
        MediaActions.markWatched(this, anchor, episodeChannel(e), seriesId, seriesName) { refreshWatch() }
    }

    /**
     * Built the same way as the queue items in playEpisodes, so the actions affect the entry that
     * playback wrote; without creds the URL is empty.
     */
    private fun episodeChannel(e: Episode): Channel = Channel(
        name = e.title,
        url = episodeUrl(e).orEmpty(),
        group = getString(R.string.list_season, e.season),
        logo = e.image ?: seriesLogo,
    )

    // Leest de kijkstatus opnieuw in en ververst plan en lijst.
    private fun refreshWatch() {
        // Rebuilds the map from this series' entries only, keyed by each entry's key, and uses an
        // empty map when the read fails.
        lifecycleScope.launch {
            watch = withContext(Dispatchers.IO) {
                runCatching {
                    WatchStore(this@SeriesDetailActivity).episodesOf(seriesId).associateBy { it.key }
                }.getOrDefault(emptyMap())
            }
            updatePlan()
            // Skipped while no season is shown, so an empty list is not submitted over a pending
            // message.
            if (currentEpisodes.isNotEmpty()) adapter.submit(rows())
        }
    }

    // Na terugkeren: favorieten en kijkstatus opnieuw lezen en de laatst
    // gestarte aflevering focussen.
    override fun onResume() {
        super.onResume()
        // Guards against the license gate having stopped onCreate before the views were set.
        if (!this::listView.isInitialized) return
        // The first resume right after onCreate is skipped because load() already reads the watch
        // snapshot.
        if (!resumedOnce) { resumedOnce = true; return }
        // Recreated so a favorite changed in the player or another screen shows on the star.
        favorites = Favorites(this)
        updateFavButton()
        val focusEpisodeId = focusEpisodeAfterPlayer
        // Cleared before the coroutine so the focus happens once per return from the player, not
        // on every resume.
        focusEpisodeAfterPlayer = null
        lifecycleScope.launch {
            watch = withContext(Dispatchers.IO) {
                runCatching {
                    WatchStore(this@SeriesDetailActivity).episodesOf(seriesId).associateBy { it.key }
                }.getOrDefault(emptyMap())
            }
            updatePlan()
            if (currentEpisodes.isNotEmpty()) adapter.submit(rows())
            focusEpisodeId?.let { episodeId ->
                currentEpisodes.indexOfFirst { it.id == episodeId }.takeIf { it >= 0 }?.let { p ->
                    listView.post {
                        listView.findViewHolderForAdapterPosition(p)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    // Bewaar het gekozen seizoen en de scrollpositie, bijvoorbeeld bij
    // schermrotatie.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!this::listView.isInitialized) return
        // `selected` is an index into seasonKeys, so it restores correctly only while the season
        // order stays the same.
        outState.putInt(STATE_SEASON, selected)
        outState.putInt(STATE_SCROLL, scroll.scrollY)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (!this::listView.isInitialized) return
        // The values are kept here instead of being applied, because the seasons are not known
        // until load()'s result arrives.
        pendingSeason = savedInstanceState.getInt(STATE_SEASON, -1)
        pendingScrollY = savedInstanceState.getInt(STATE_SCROLL, -1)
        AppLog.i("UI", "Scherm gedraaid: seizoen $pendingSeason wordt hersteld")
    }

    // Speel aflevering `index` (in het huidige seizoen) af; de rest van het
    // seizoen gaat mee als wachtrij.
    private fun play(index: Int) {
        playEpisodes(currentEpisodes, index)
    }

    private fun playEpisodes(list: List<Episode>, idx: Int) {
        // Playback needs credentials to build URLs; without them the click does nothing.
        val c = creds ?: return
        val ep = list.getOrNull(idx) ?: return
        // Every episode of the list is in the queue, and idx tells the player where to start.
        val queue = list.map { e ->
            Channel(
                e.title,
                Xtream.episodeUrl(c, e),
                getString(R.string.list_season, e.season),
                // Afleveringsbeeld wanneer aanwezig, anders het logo van de serie.
                e.image ?: seriesLogo,
            )
        }
        // Na terugkeer uit de speler deze aflevering focussen.
        focusEpisodeAfterPlayer = ep.id
        AppLog.i("UI", "Aflevering openen: \"${ep.title}\" (S${ep.season}E${ep.episode})")
        PlayerLauncher.open(this, queue, idx, seriesId = seriesId, seriesName = seriesName)
    }

}
