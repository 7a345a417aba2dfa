/*
 * Shows the detail screen for one film, built from intent extras, and lets the user play or resume
 * it, open the trailer, toggle the favourite and jump to other films in the same category.
 * onCreate builds the Channel, binds the views and starts two coroutine loads: the film info
 * (cache first, then Xtream) and the related list from the VOD cache. Screen state lives in fields
 * (info, infoLoading, resumeMs, entry, related) that render, updatePlayButtons and bindRelated
 * read again whenever something changes. onResume rereads the watch entry from WatchStore so the
 * play buttons and related progress stay current. On TV, focus handling keeps D-pad movement into
 * and within the related row predictable.
 */
package com.welvivel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Detailscherm voor een film: afspelen of hervatten, trailer, favoriet,
 * meta-chips (jaar · duur · rating · genre), een inklapbare plot, regisseur,
 * cast en andere films uit dezelfde categorie. Xtream-films krijgen hun
 * filminfo live opgehaald; de kijkstand komt uit [WatchStore]. */
class VodDetailActivity : AppCompatActivity(), EdgeToEdge.DrawsBehindStatusBar {
    /**
     * Lateinit because onCreate can return before assigning it, which is why onResume and onKeyUp
     * check isInitialized first.
     */
    private lateinit var film: Channel
    private lateinit var favorites: Favorites
    private lateinit var poster: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var heroTint: View
    private lateinit var chips: ChipGroup
    private lateinit var watchedLabel: TextView
    private lateinit var plot: TextView
    private lateinit var plotToggle: MaterialButton
    private lateinit var credits: TextView
    private lateinit var castHeader: TextView
    private lateinit var castChips: ChipGroup
    private lateinit var infoProgress: ProgressBar
    private lateinit var playButton: MaterialButton
    private lateinit var fromStartButton: MaterialButton
    private lateinit var trailerButton: MaterialButton
    private lateinit var favButton: MaterialButton
    private lateinit var relatedHeader: TextView
    private lateinit var relatedList: RecyclerView
    private lateinit var relatedAdapter: MediaListAdapter
    /**
     * Same-category films from loadRelated. The click handler indexes into it and bindRelated maps
     * it to cards; it is empty until the load finishes.
     */
    private var related: List<Channel> = emptyList()
    /**
     * Set once the TV focus listener is attached, so repeated bindRelated calls do not stack
     * listeners.
     */
    private var relatedEntryHooked = false
    /**
     * Last watch entry passed to updatePlayButtons. showActions uses it to choose between
     * watched/unwatched and to offer removal from continue watching.
     */
    private var entry: WatchEntry? = null
    /**
     * Start position for the play button: 0 when there is no entry or the film is marked watched,
     * otherwise the stored resume position.
     */
    private var resumeMs = 0L
    private var info: VodInfo? = null
    private var infoLoading = false
    /**
     * Plot text last passed to setupPlot; render compares against it so the plot view is only set
     * up again when the text changes.
     */
    private var plotShown: String? = null
    private var tv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed gate, onCreate returns before setContentView, leaving film and the views
        // uninitialized.
        if (!License.gate(this)) return
        val url = intent.getStringExtra(EXTRA_URL)
        // Without a URL there is nothing to play or look up, so the activity closes right away.
        if (url.isNullOrBlank()) return finish()
        // The intent stores a missing year or rating as 0; takeIf turns those back into null. For
        // example, year 0 becomes null and year 2019 stays 2019.
        film = Channel(
            name = intent.getStringExtra(EXTRA_NAME)
                ?: getString(R.string.list_vod_fallback),
            url = url,
            group = intent.getStringExtra(EXTRA_GROUP),
            logo = intent.getStringExtra(EXTRA_LOGO),
            year = intent.getIntExtra(EXTRA_YEAR, 0).takeIf { it > 0 },
            rating = intent.getDoubleExtra(EXTRA_RATING, 0.0).takeIf { it > 0.0 },
        )
        setContentView(R.layout.vod_activity_detail)
        // The shared-element transition is postponed until the poster has loaded, when
        // MediaTransition.ready is called from the loadPoster callbacks.
        MediaTransition.postpone(this)
        AppLog.i("UI", "Filmdetail: \"${film.name}\"")
        tv = TvMode.isTv(this)
        favorites = Favorites(this)

        // Topbalk onder de statusbalk, vervaagt mee met het scrollen.
        EdgeToEdge.padTop(findViewById(R.id.vodTopBar))
        MediaDetailUi.fadeTopBar(
            findViewById(R.id.vodScroll),
            findViewById(R.id.vodTopBar),
        )
        findViewById<ImageButton>(R.id.vodBack).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        findViewById<ImageButton>(R.id.vodMore).setOnClickListener { showActions() }
        ListUi.setupCastButton(this, findViewById(R.id.castButton))

        findViewById<TextView>(R.id.vodName).text = DisplayName.media(film.name, film.year)
        poster = findViewById(R.id.vodPoster)
        backdrop = findViewById(R.id.vodBackdrop)
        heroTint = findViewById(R.id.vodHeroTint)
        chips = findViewById(R.id.vodChips)
        watchedLabel = findViewById(R.id.vodWatched)
        plot = findViewById(R.id.vodPlot)
        plotToggle = findViewById(R.id.vodPlotToggle)
        // Op TV geen startmarge voor de plot-toggle.
        if (TvMode.isTv(this)) {
            (plotToggle.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.marginStart = 0
                plotToggle.layoutParams = it
            }
        }
        credits = findViewById(R.id.vodCredits)
        castHeader = findViewById(R.id.vodCastHeader)
        castChips = findViewById(R.id.vodCastChips)
        infoProgress = findViewById(R.id.vodInfoProgress)
        playButton = findViewById(R.id.vodPlay)
        fromStartButton = findViewById(R.id.vodFromStart)
        trailerButton = findViewById(R.id.vodTrailer)
        favButton = findViewById(R.id.vodFavorite)
        relatedHeader = findViewById(R.id.vodRelatedHeader)
        relatedList = findViewById(R.id.vodRelated)

        // hasBackdrop is a lambda, so it reads info when it runs; info that has loaded by then is
        // taken into account.
        MediaDetailUi.loadPoster(
            poster, film.logo, backdrop, heroTint,
            hasBackdrop = { !info?.backdrop.isNullOrBlank() },
        ) { MediaTransition.ready(this, poster) }

        // resumeMs is read at click time, so the button always uses the value from the latest
        // updatePlayButtons call.
        playButton.setOnClickListener { play(resumeMs) }
        fromStartButton.setOnClickListener { play(0L) }
        trailerButton.setOnClickListener {
            info?.trailer?.let { MediaDetailUi.openTrailer(this, it) }
        }
        favButton.setOnClickListener { btn ->
            MediaActions.toggleFavorite(
                this, btn, favorites, StreamKey.of(film.url), film.name,
            ) { updateFavButton() }
        }
        // setupRelated must run before loadRelated, because bindRelated submits to relatedAdapter.
        // The first render shows the list-based chips and fallback plot before any info arrives.
        updateFavButton()
        setupRelated()
        render()
        loadInfo()
        loadRelated()
        if (tv) {
            // The focus request is posted so it runs after the first layout, when the button can
            // actually take focus.
            playButton.isFocusedByDefault = true
            playButton.post { playButton.requestFocus() }
            ListUi.tvStartFocus(this) { playButton }
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards against the early returns in onCreate, where film or the views were never
        // assigned.
        if (!::film.isInitialized || !::playButton.isInitialized) return
        // A fresh Favorites is built on each resume, and the favourite button is redrawn from it.
        favorites = Favorites(this)
        updateFavButton()
        // The watch entry is read on the IO dispatcher. Any exception becomes null, which the play
        // buttons treat as "play from the start".
        lifecycleScope.launch {
            val e = withContext(Dispatchers.IO) {
                runCatching { WatchStore(this@VodDetailActivity).get(film.url) }
                    .getOrNull()
            }
            updatePlayButtons(e)
            // Rebinding the related row refreshes its progress and watched marks after returning
            // from playback.
            if (related.isNotEmpty()) bindRelated()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && ::film.isInitialized) {
            showActions(); return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /** Xtream: filminfo (plot, cast, banner, trailer) — gecachete meteen,
     * anders ophalen op de achtergrond met spinner. Zonder stream-id of
     * Xtream-login: geen info. */
    private fun loadInfo() {
        // Without a stream id from the URL no info is loaded, and render keeps showing the "no
        // info" plot text.
        val id = Epg.streamId(film.url) ?: return
        // A cache hit is applied synchronously, with no spinner and no coroutine.
        VodInfoCache.get(id)?.let { info = it; applyInfoArtwork(it); render(); return }
        val creds = Xtream.fromPrefs(this) ?: return
        // infoLoading is set before render so the plot shows the loading text while the fetch
        // runs.
        infoLoading = true
        infoProgress.visibility = View.VISIBLE
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { Xtream.fetchVodInfo(creds, id) }
            }
            // The spinner and flag are cleared on both success and failure. On failure only the
            // exception class name is logged, and render falls back to the "no info" text.
            infoLoading = false
            infoProgress.visibility = View.GONE
            result.onSuccess {
                VodInfoCache.put(id, it)
                info = it
                applyInfoArtwork(it)
            }
            result.onFailure { AppLog.w("Vod", "Filminfo laden mislukt: ${it.javaClass.simpleName}") }
            render()
        }
    }

    /** Backdrop en poster uit de filminfo toepassen; de poster alleen als
     * die afwijkt van het logo uit de lijst. */
    private fun applyInfoArtwork(i: VodInfo) {
        i.backdrop?.let { MediaDetailUi.loadBackdrop(backdrop, it) }
        // A blank poster URL, or one equal to the list logo already shown, is skipped so the same
        // image is not loaded twice.
        i.poster?.takeIf { it.isNotBlank() && it != film.logo }?.let {
            MediaDetailUi.loadPoster(
                poster, it, backdrop, heroTint,
                hasBackdrop = { !i.backdrop.isNullOrBlank() },
            ) { MediaTransition.ready(this, poster) }
        }
    }

    private fun render() {
        val i = info
        // Info values take precedence, with the list fields as fallback. Duration comes only from
        // info, so it is absent until info loads.
        MediaDetailUi.fillChips(chips, MediaDetailUi.metaChips(
            activity = this,
            year = i?.year ?: film.year,
            minutes = i?.durationMin,
            rating = i?.rating ?: film.rating,
            genre = i?.genre ?: DisplayName.category(film.group),
        ))
        // Example: info with a blank plot while still loading shows the loading text; once loading
        // ends without a plot it shows the "no info" text.
        val plotText = i?.plot?.takeIf { it.isNotBlank() }
            ?: if (infoLoading) getString(R.string.list_vod_info_loading)
               else getString(R.string.list_vod_info_none)
        if (plotText != plotShown) {
            plotShown = plotText
            MediaDetailUi.setupPlot(
                plot, plotToggle, plotText,
                resources.getInteger(R.integer.media_plot_lines),
            )
        }
        credits.text = i?.director?.let { getString(R.string.list_vod_director, it) }.orEmpty()
        // Visibility is based on the director alone, so a missing director hides the line even
        // though text was cleared above.
        credits.visibility = if (i?.director.isNullOrBlank()) View.GONE else View.VISIBLE
        val cast = MediaDetailUi.castNames(i?.cast)
        // The cast header is shown only when castNames yields at least one name.
        castHeader.visibility = if (cast.isEmpty()) View.GONE else View.VISIBLE
        MediaDetailUi.fillChips(castChips, cast)
        trailerButton.visibility =
            if (MediaDetailUi.canShowTrailer(this, i?.trailer)) View.VISIBLE else View.GONE
    }

    private fun updatePlayButtons(e: WatchEntry?) {
        entry = e
        val watched = e?.watched == true
        // Example: an entry with resumeMs 90_000 and not watched gives 90_000; a watched entry or
        // no entry gives 0.
        resumeMs = if (e == null || watched) 0L else e.resumeMs
        if (resumeMs > 0) {
            val left = MediaActions.remainingMs(e)
            // Example: left 61_000 ms gives (61_000 + 59_999) / 60_000 = 2 minutes, and left 0
            // gives max(1, 0) = 1. A null remaining time falls back to the resume clock.
            playButton.text = if (left != null) {
                // Resterende minuten, naar boven afgerond, minstens 1.
                getString(R.string.media_resume_left,
                    ListUi.duration(this, maxOf(1, ((left + 59_999) / 60_000).toInt())))
            } else getString(R.string.list_vod_resume_from, VodMeta.clock(resumeMs))
            fromStartButton.visibility = View.VISIBLE
        } else {
            playButton.text = getString(R.string.list_vod_play)
            fromStartButton.visibility = View.GONE
        }
        watchedLabel.visibility = if (watched) View.VISIBLE else View.GONE
    }

    private fun updateFavButton() {
        val key = StreamKey.of(film.url)
        val isFav = favorites.isFavoriteKey(key)
        favButton.setIconResource(
            if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star_outline,
        )
        favButton.contentDescription = getString(
            if (isFav) R.string.list_fav_remove_desc else R.string.list_fav_add_desc, film.name,
        )
    }

    /** Kebab/menu-toets: alle acties achter één toets. */
    private fun showActions() {
        // The action list is built from the state at the moment the sheet opens; later changes are
        // not reflected until it is reopened.
        val e = entry
        val key = StreamKey.of(film.url)
        val isFav = favorites.isFavoriteKey(key)
        val actions = buildList {
            add(MediaSheet.Action(
                R.drawable.media_ic_play, playButton.text.toString(),
                run = { play(resumeMs) },
            ))
            // "From start" is offered only when a resume point exists, matching fromStartButton's
            // visibility.
            if (resumeMs > 0) add(MediaSheet.Action(
                R.drawable.media_ic_play, getString(R.string.list_vod_from_start),
                run = { play(0L) },
            ))
            val trailer = info?.trailer
            // The trailer action follows the button's visibility, so it appears only when
            // canShowTrailer allowed it in render.
            if (trailer != null && trailerButton.visibility == View.VISIBLE)
                add(MediaSheet.Action(
                    R.drawable.media_ic_trailer, getString(R.string.media_trailer),
                    run = { MediaDetailUi.openTrailer(this@VodDetailActivity, trailer) },
                ))
            add(MediaSheet.Action(
                if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star_outline,
                getString(
                    if (isFav) R.string.media_action_fav_remove else R.string.media_action_fav_add),
                run = {
                    MediaActions.toggleFavorite(
                        this@VodDetailActivity, favButton, favorites, key, film.name,
                    ) { updateFavButton() }
                },
            ))
            // Exactly one of mark watched or mark unwatched is offered, based on the entry's
            // watched flag. Both refresh the play buttons afterwards.
            if (e?.watched == true) add(MediaSheet.Action(
                R.drawable.media_ic_visibility_off,
                getString(R.string.media_action_mark_unwatched),
                run = {
                    MediaActions.markUnwatched(this@VodDetailActivity, playButton, film) {
                        refreshWatch()
                    }
                },
            ))
            else add(MediaSheet.Action(R.drawable.media_ic_check,
                getString(R.string.media_action_mark_watched),
                run = {
                    MediaActions.markWatched(this@VodDetailActivity, playButton, film) {
                        refreshWatch()
                    }
                },
            ))
            // Removal from continue watching needs an existing entry, which is passed as a
            // one-element list.
            if (e != null) add(MediaSheet.Action(
                R.drawable.media_ic_undo_history,
                getString(R.string.media_action_remove_continue),
                run = {
                    MediaActions.removeFromContinue(
                        this@VodDetailActivity, playButton, listOf(e),
                    ) { refreshWatch() }
                },
            ))
        }
        MediaSheet.show(this, DisplayName.media(film.name, film.year), null, actions)
    }

    private fun refreshWatch() {
        // Reads the store on the main thread, unlike onResume; an exception yields null and resets
        // the buttons to plain play.
        updatePlayButtons(runCatching { WatchStore(this).get(film.url) }.getOrNull())
    }

    private fun setupRelated() {
        relatedAdapter = MediaListAdapter({ pos ->
            val ch = related.getOrNull(pos) ?: return@MediaListAdapter
            AppLog.i("UI", "Filmdetail (zelfde categorie): \"${ch.name}\"")
            // VodNav.list is set to the related films so the opened detail's play can find its
            // film in that list and play within it.
            VodNav.list = related
            // The card's logo view is the shared element for the transition; it is null when the
            // holder is not laid out.
            val logo = relatedList.findViewHolderForAdapterPosition(pos)
                ?.itemView?.findViewById<View>(R.id.mediaLogo)
            VodActivity.openWithPoster(this, Companion.intent(this, ch), logo)
        }).apply { grid = true }
        // Vaste breedte: posterbreedte plus tweemaal de kaartmarge.
        relatedAdapter.fixedItemWidthPx =
            resources.getDimensionPixelSize(R.dimen.poster_row_width) +
                resources.getDimensionPixelSize(R.dimen.space_sm) * 2
        relatedList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // Rand-naar-rand: het register loopt door onder de zijmarges van het scherm.
        (relatedList.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            val sm = resources.getDimensionPixelSize(R.dimen.media_detail_side_margin)
            val dp8 = (8 * resources.displayMetrics.density).toInt()
            // Negative margins cancel the screen's side margin, so the row runs to both screen
            // edges.
            it.marginStart = -sm
            it.marginEnd = -sm
            relatedList.layoutParams = it
            // Startpadding 8dp kleiner dan de zijmarge.
            relatedList.setPaddingRelative(sm - dp8, relatedList.paddingTop, sm, relatedList.paddingBottom)
            // With clipToPadding off, cards scroll through the padding area up to the screen edge.
            relatedList.clipToPadding = false
        }
        relatedList.adapter = relatedAdapter
    }

    private fun loadRelated() {
        // A film without a group gets no related row; the header and list keep their layout
        // visibility.
        val group = film.group ?: return
        // Adult filtering defaults to on when the setting has never been written.
        val hideAdult = getSharedPreferences("settings", MODE_PRIVATE)
            .getBoolean("hide_adult", true)
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                (MediaCache.vod
                    ?: runCatching { MediaCache.readVod(this@VodDetailActivity) }.getOrNull()
                        .orEmpty())
                    .asSequence()
                    .filter { it.group == group && it.url != film.url }
                    .filter { !hideAdult || !ListAdult.isAdult(it.adult, it.group) }
                    .take(RELATED_MAX)
                    .toList()
            }
            related = list
            bindRelated()
        }
    }

    private fun bindRelated() {
        // The list is captured so the card entries match the films the click handler indexes, even
        // if related is reassigned during the IO work.
        val snapshot = related
        lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) {
                val watch = ListUi.watchSnapshot(this@VodDetailActivity)
                snapshot.map { ch ->
                    val e = watch[StreamKey.of(ch.url)]
                    MediaEntry(
                        title = DisplayName.media(ch.name, ch.year),
                        subtitle = ListUi.metaLine(this@VodDetailActivity, null, ch.year, ch.rating),
                        logo = ch.logo,
                        progress = e?.progress,
                        watched = e?.watched == true,
                    )
                }
            }
            relatedAdapter.submit(entries)
            // An empty result hides both the header and the list.
            val empty = entries.isEmpty()
            relatedHeader.visibility = if (empty) View.GONE else View.VISIBLE
            relatedList.visibility = if (empty) View.GONE else View.VISIBLE
            if (!empty && TvMode.isTv(this@VodDetailActivity)) tvRelatedEntry()
        }
    }

    /** TV: komt de focus van buitenaf het register binnen, dan gaat die
     * naar de eerste kaart. De listener wordt maar één keer gekoppeld. */
    private fun tvRelatedEntry() {
        // Runs on every bind so the row starts at the first card, even when the listener is
        // already attached.
        relatedList.scrollToPosition(0)  // register terug naar het begin
        if (relatedEntryHooked) return
        relatedEntryHooked = true
        relatedList.clipChildren = false  // kaarten mogen buiten de lijst tekenen
        relatedList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Only focus moving from outside the row to inside it is redirected; moves within the row,
        // and null old or new focus, are left alone.
        relatedList.viewTreeObserver.addOnGlobalFocusChangeListener { old, now ->
            if (now == null || old == null || isInside(old, relatedList)
                    || !isInside(now, relatedList)) return@addOnGlobalFocusChangeListener
            (relatedList.layoutManager as? LinearLayoutManager)?.let { lm ->
                val first = lm.findViewByPosition(0)  // eerste kaart (niet uitgelegd → null)
                // If the first card is laid out it takes focus. If it is not, the row scrolls back
                // and the request is posted until after the next layout.
                if (first != null && first != now && first.isFocusable) first.requestFocus()
                else if (first == null) {
                    // Eerste kaart nog niet uitgelegd: eerst terugscrollen.
                    relatedList.scrollToPosition(0)
                    relatedList.post { lm.findViewByPosition(0)?.requestFocus() }
                }
            }
        }
    }

    /**
     * Walks up from v's parent, so the list itself does not count as inside itself; only
     * descendants do.
     */
    private fun isInside(v: View, parent: ViewGroup): Boolean {
        var cur: ViewParent? = v.parent
        while (cur != null) { if (cur === parent) return true; cur = cur.parent }
        return false
    }

    /** Pijl-rechts op de laatste kaart van het register wordt verbruikt,
     * zodat de focus het register daar niet verlaat. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN
            && event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            && ::relatedList.isInitialized
            && relatedList.visibility == View.VISIBLE
        ) {
            val focused = currentFocus
            if (focused != null && isInside(focused, relatedList)) {
                val item = relatedList.findContainingItemView(focused)
                // Focus inside the row but outside any card gives NO_POSITION, which passes the
                // key on.
                val pos = if (item != null) relatedList.getChildAdapterPosition(item) else RecyclerView.NO_POSITION
                val last = (relatedList.adapter?.itemCount ?: 0) - 1
                // With an empty adapter, last is -1 and no position matches, so the key is never
                // consumed.
                if (pos >= 0 && pos == last) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun play(startMs: Long) {
        // Positie van deze film in de navigeerbare lijst; staat hij er niet
        // in, dan wordt alleen deze film afgespeeld.
        val nav = VodNav.list
        // Example: if VodNav.list holds five films and this one is third, playback gets that list
        // starting at index 2; otherwise it gets a one-film list at 0.
        val anchor = nav.indexOfFirst { it.url == film.url }
        val (list, start) =
            if (anchor >= 0) nav to anchor else listOf(film) to 0
        AppLog.i("UI", "Film afspelen vanuit detail: \"${film.name}\"" +
            if (startMs > 0) " vanaf ${VodMeta.clock(startMs)}" else " vanaf begin")
        PlayerLauncher.open(this, list, start.coerceAtLeast(0), startMs = startMs)
    }

    companion object {
        const val EXTRA_URL = "vod_url"
        const val EXTRA_NAME = "vod_name"
        const val EXTRA_GROUP = "vod_group"
        const val EXTRA_LOGO = "vod_logo"
        const val EXTRA_YEAR = "vod_year"
        const val EXTRA_RATING = "vod_rating"
        /**
         * Upper bound on films in the same-category row.
         */
        private const val RELATED_MAX = 20

        /**
         * A null year or rating is written as 0, which onCreate turns back into null.
         */
        fun intent(context: Context, film: Channel): Intent =
            Intent(context, VodDetailActivity::class.java)
                .putExtra(EXTRA_URL, film.url)
                .putExtra(EXTRA_NAME, film.name)
                .putExtra(EXTRA_GROUP, film.group)
                .putExtra(EXTRA_LOGO, film.logo)
                .putExtra(EXTRA_YEAR, film.year ?: 0)
                .putExtra(EXTRA_RATING, film.rating ?: 0.0)
    }
}
