/*
 * Plays a queue of channels, movies or episodes, locally through an ExoPlayer built on demand or
 * through PlayerCast when a cast session takes the item. onCreate builds the helpers with
 * callbacks into this activity, and openFromIntent turns the launch extras into the queue. Every
 * change of item goes through loadChannel, which saves progress, closes the monitor record and
 * starts play. The player listener feeds readiness, errors and item end back in, and a repeating
 * tick saves positions and reports to the monitor. If the license gate fails, nothing is
 * initialised, so later callbacks first check whether cast is.
 */
package com.welvivel.app

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * De speler: een wachtrij van zenders, films of afleveringen uit een lijst ([PlayerLauncher]).
 * Het scherm maakt de helpers (gebaren, slaaptimer, sporen, dubbels, zappen, kanaalpaneel,
 * mediasessie, streammonitor) en voedt ze; de regels zelf staan in [PlayerLogic] en [PlayerRemote].
 */
class PlayerActivity : AppCompatActivity() {

    /** Cloud-relais bereikbaar (zie startCloudProbe) en wanneer dat gemeten is. */
    var cloudOk = false
    /**
     * cloudOk and this timestamp are written only on the main thread by startCloudProbe; a value
     * of 0 means no probe has finished yet.
     */
    var cloudOkAt = 0L

    /**
     * All delayed work runs on this main-thread handler: status hiding, retries, countdown, tick,
     * number entry and zap scheduling. onDestroy therefore clears it all in one call.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val netMeter = NetMeter()
    private val monitor = StreamMonitor()
    private val history = PlayerZapHistory()
    private val numbers = PlayerRemote.NumberBuffer()
    private lateinit var watch: WatchStore
    private lateinit var favorites: Favorites
    private lateinit var tracks: PlayerTracks
    private lateinit var gestures: PlayerGestureController
    private lateinit var sleep: PlayerSleepController
    private lateinit var twin: PlayerTwinController
    private lateinit var zapper: PlayerZapDebouncer
    private lateinit var channelAdapter: PlayerChannelAdapter
    private lateinit var cast: PlayerCast

    private lateinit var playerView: PlayerView
    private lateinit var statusText: TextView
    private lateinit var numberText: TextView
    private lateinit var infoOverlay: LinearLayout
    private lateinit var twinButton: Button
    private lateinit var restartButton: Button
    private lateinit var nextEpisodeBox: View
    private lateinit var channelPanel: View
    private lateinit var channelSearch: EditText

    private var exo: ExoPlayer? = null
    private var mediaSession: PlayerMediaSession? = null
    private var channels: List<Channel> = emptyList()
    /**
     * Position of the playing item in channels; loadChannel ignores indices outside the list, so
     * it only ever holds an index that was valid when set.
     */
    private var index = 0
    private var seriesId: String? = null
    private var seriesName: String? = null
    /**
     * Start position from the intent; the first loadChannel uses it and resets it to -1.
     */
    private var startMs = -1L
    /**
     * When false, onStart does not resume playback; every new item sets it back to true, and so
     * does each change of playWhenReady to true.
     */
    private var resumeOnStart = true
    private var retries = 0
    /**
     * Set on an item's first READY, so later buffering counts as a stall for the monitor while the
     * initial load does not.
     */
    private var wasReady = false
    /**
     * elapsedRealtime at the moment a live stream was paused by the user, or 0 otherwise.
     */
    private var pausedAt = 0L
    /**
     * Seconds left on the next-episode countdown; nextTick decrements it.
     */
    private var nextCountdown = 0

    fun currentChannel(): Channel? = channels.getOrNull(index)

    private fun kindNow(): MediaKind = currentChannel()?.let { StreamKey.kindOf(it.url) } ?: MediaKind.OTHER
    private fun isVodKind() = kindNow().let { it == MediaKind.MOVIE || it == MediaKind.EPISODE }
    private fun isInPip() = isInPictureInPictureMode

    /** Casten loopt via [PlayerCast]; zonder Cast-framework speelt alles lokaal. */
    private fun isCasting() = ::cast.isInitialized && cast.casting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails nothing is set up; the callbacks below check cast first.
        if (!License.gate(this)) return
        setContentView(R.layout.activity_player)
        PlayerPip.registreer(this)
        watch = WatchStore(this)
        favorites = Favorites(this)
        tracks = PlayerTracks(this, getSharedPreferences("settings", MODE_PRIVATE))
        playerView = findViewById(R.id.playerView)
        playerView.keepScreenOn = true
        statusText = findViewById(R.id.statusText)
        numberText = findViewById(R.id.numberText)
        infoOverlay = findViewById(R.id.infoOverlay)
        twinButton = findViewById(R.id.twinButton)
        restartButton = findViewById(R.id.restartButton)
        nextEpisodeBox = findViewById(R.id.nextEpisodeBox)
        channelPanel = findViewById(R.id.channelPanel)
        channelSearch = findViewById(R.id.channelSearch)
        val sleepOverlay = findViewById<View>(R.id.sleepOverlay)
        // Its initialised state is the marker the lifecycle, key and PiP callbacks check. The
        // lambdas that read twin and sleep run only later, so those fields may still be unassigned
        // at this point. Switching casting on hands the sleep timer to cast; switching it off
        // resumes local playback.
        cast = PlayerCast(this, playerView, ::currentChannel, { exo }, { twin.tryCastTwin() }) { on -> if (on) sleep.handOverToCast() else exo?.play() }

        // The debouncer posts and cancels its tasks on the ui handler and gets loadChannel as the
        // target for the index it settles on.
        zapper = PlayerZapDebouncer(object : PlayerZapDebouncer.Scheduler {
            override fun post(delayMs: Long, task: Runnable) { ui.postDelayed(task, delayMs) }
            override fun cancel(task: Runnable) = ui.removeCallbacks(task)
        }, PlayerLogic.ZAP_DEBOUNCE_MS, ::loadChannel)
        gestures = PlayerGestureController(
            this, ui, playerView, findViewById(R.id.gestureLevelText),
            findViewById(R.id.seekBackText), findViewById(R.id.seekForwardText),
            findViewById(R.id.seekBackRipple), findViewById(R.id.seekForwardRipple),
            ::isCasting, ::isInPip, { channelPanel.isVisible }, ::kindNow, ::isVodKind, { channels.size },
            ::enterPip, ::showChannelPanel, ::zap, showInfo = ::showInfo,
        )
        gestures.attach()
        sleep = PlayerSleepController(
            this, ui, playerView, { exo }, findViewById(R.id.sleepLeftText), findViewById(R.id.sleepCountdownText),
            sleepOverlay, ::isCasting, ::isInPip, ::kindNow, ::isVodKind,
            { currentChannel()?.let { Epg.streamId(it.url) } },
            showCastSleepDialog = { cast.showSleepDialog(findViewById(R.id.sleepLeftText)) },
            updateCastSleepText = { cast.updateSleepText(findViewById(R.id.sleepLeftText)) },
            showStatus = ::showStatus, cancelNextEpisode = ::cancelNextEpisode,
            setResumeOnStart = { resumeOnStart = it }, onMonitorEvent = { monitor.gebeurtenis(it) },
            onResumeIdle = { exo?.run { prepare(); play() } }, onResumeEnded = { exo?.run { seekToDefaultPosition(); play() } },
        )
        // When the twin helper replaces the queue, the adapter is resubmitted with the current
        // index and the current search text. Twins are then prepared again for the new list.
        twin = PlayerTwinController(
            lifecycleScope, ui, findViewById(R.id.twinBanner), ::currentChannel, { channels },
            replaceChannels = { channels = it; channelAdapter.submit(it, index, channelSearch.text.toString()); twin.prepareTwins() },
            currentIndex = { index }, isCasting = ::isCasting, isFinishing = { isFinishing }, isInPip = ::isInPip,
            kindNow = ::kindNow, netOk = ::netOk, onAutoHerstel = { monitor.herstel(it, automatisch = true) },
            hideOverlays = { hideOverlays() }, zapTo = { zapper.now(it) },
            stringTryTwin = { getString(R.string.player_try_twin, it) },
            stringTwinSwitched = { a, b -> getString(R.string.player_twin_switched, a, b) },
        )
        // The now line reads only the cached guide, and a blank title shows nothing. A visible
        // live row starts a guide load only when its cache is not fresh, and the row is refreshed
        // only if entries came back.
        channelAdapter = PlayerChannelAdapter(
            nowLine = { c -> Epg.streamId(c.url)?.let { EpgCache.get(it) }?.let { Epg.current(it) }?.title?.takeIf { it.isNotBlank() } },
            onVisible = { c ->
                Epg.streamId(c.url)?.takeIf { StreamKey.kindOf(c.url) == MediaKind.LIVE && !EpgCache.fresh(it) }?.let { sid ->
                    EpgLoader.load(this, sid) { if (it.isNotEmpty()) channelAdapter.refreshChannel(c.url) }
                }
            },
            isFavorite = { favorites.isFavorite(it) },
            onToggleFavorite = { c, v -> favorites.toggle(c).also { if (it) Haptics.confirm(v) else Haptics.reject(v) } },
            onPick = { hideOverlays(); zapper.now(it) },
        )
        findViewById<RecyclerView>(R.id.channelList).apply { layoutManager = LinearLayoutManager(this@PlayerActivity); adapter = channelAdapter }
        channelSearch.doAfterTextChanged { channelAdapter.filter(it?.toString().orEmpty()) }

        // The twin button carries its target channel in its tag; a tag that is not a Channel does
        // nothing.
        twinButton.setOnClickListener { (it.tag as? Channel)?.let { t -> twin.switchToTwin(t, automatic = false) } }
        findViewById<View>(R.id.audioButton).setOnClickListener { exo?.let { tracks.show(it, C.TRACK_TYPE_AUDIO) } }
        findViewById<View>(R.id.subsButton).setOnClickListener { exo?.let { tracks.show(it, C.TRACK_TYPE_TEXT) } }
        findViewById<View>(R.id.sleepButton).setOnClickListener { sleep.showDialog() }
        findViewById<View>(R.id.audioOnlyButton).setOnClickListener { audioOnly() }
        findViewById<View>(R.id.sleepResumeButton).setOnClickListener { sleep.resumeAfterSleep() }
        findViewById<View>(R.id.nextEpisodeCancel).setOnClickListener { cancelNextEpisode() }
        restartButton.setOnClickListener { exo?.seekTo(0L); it.visibility = View.GONE }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first closes an open channel panel or info overlay; it finishes the activity
            // only when neither was open.
            override fun handleOnBackPressed() { if (!hideOverlays()) finish() }
        })

        sleep.restoreState(savedInstanceState)
        // With nothing to play locally, the activity closes right away.
        if (!openFromIntent(intent)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored only when it opened something; a failed open keeps the earlier
        // intent and the current playback.
        if (::cast.isInitialized && openFromIntent(intent)) setIntent(intent)
    }

    /** Leest de extras van [PlayerLauncher]; false als er niets lokaal te spelen is. */
    private fun openFromIntent(i: Intent): Boolean {
        val url = i.getStringExtra(PlayerLauncher.EXTRA_URL)
        // The mode depends on the show_cast flag, on whether an index extra exists and on whether
        // a non-blank URL was given.
        val mode = PlayerLogic.openMode(i.getBooleanExtra("show_cast", false), i.hasExtra(PlayerLauncher.EXTRA_INDEX), !url.isNullOrBlank())
        // The cast view path returns before the queue is touched, so local state stays unchanged.
        if (mode == PlayerLogic.OpenMode.SHOW_CAST) return cast.showCastView()
        val r = PlayerLogic.resolveChannels(
            ChannelStore.visible, i.getIntExtra(PlayerLauncher.EXTRA_INDEX, 0), url,
            i.getStringExtra(PlayerLauncher.EXTRA_NAME), i.getStringExtra(PlayerLauncher.EXTRA_GROUP), i.getStringExtra(PlayerLauncher.EXTRA_LOGO),
        ) ?: return false
        seriesId = i.getStringExtra(PlayerLauncher.EXTRA_SERIES_ID)
        seriesName = i.getStringExtra(PlayerLauncher.EXTRA_SERIES_NAME)
        startMs = i.getLongExtra(PlayerLauncher.EXTRA_START_MS, -1L)
        channels = r.list
        channelAdapter.submit(channels, r.index, "")
        history.reset(r.index)
        twin.prepareTwins()
        loadChannel(r.index)
        return true
    }

    /** Start item [i] van de wachtrij: positie, kijkgeschiedenis, monitor en gids. */
    private fun loadChannel(i: Int) {
        // An out-of-range index is ignored, and the current item keeps playing.
        val ch = channels.getOrNull(i) ?: return
        // Progress and the monitor record are closed while index still points at the old item.
        // Doing this after the index change would store them under the new item.
        saveProgress()
        finishMonitor("ander item")
        cancelNextEpisode()
        index = i
        history.moveTo(i)
        channelAdapter.setCurrent(i)
        // Per-item state starts over: retry count, first-ready flag and resume-on-start.
        retries = 0
        wasReady = false
        resumeOnStart = true
        statusText.visibility = View.GONE
        val kind = StreamKey.kindOf(ch.url)
        // Alleen het geopende item krijgt de meegegeven startpositie; daarna telt de bewaarde.
        val start = PlayerLogic.startPosition(kind, startMs, watch.resumePositionMs(ch.url))
        startMs = -1L
        watch.record(ch, seriesId, seriesName)
        monitor.begin(ch.name, AppLog.hostOf(ch.url), kind.name.lowercase())
        AppLog.i("Player", "Afspelen: \"${ch.name}\" (${i + 1}/${channels.size}) ${AppLog.sanitizeUrl(ch.url)}")
        play(ch, start.positionMs)
        restartButton.visibility = if (start.offerRestart) View.VISIBLE else View.GONE
        // The restart offer hides itself after PlayerLogic.RESUME_PROMPT_MS.
        if (start.offerRestart) ui.postDelayed({ restartButton.visibility = View.GONE }, PlayerLogic.RESUME_PROMPT_MS)
        loadGuide(ch)
        twin.offerTwin(twinButton)
    }

    private fun play(ch: Channel, positionMs: Long, waitedMs: Long = 0L) {
        // When the cast helper takes the item, nothing plays locally.
        if (cast.play(ch, positionMs)) return
        // Een cast-sessie die nog verbindt krijgt even de tijd, daarna speelt het lokaal.
        if (waitedMs < PlayerLogic.CAST_WAIT_MS && cast.pending()) {
            // Retries every 500 ms while cast is pending, up to PlayerLogic.CAST_WAIT_MS in total.
            // The identity check drops the retry if another item was loaded in the meantime.
            ui.postDelayed({ if (currentChannel() === ch) play(ch, positionMs, waitedMs + 500L) }, 500L)
            return
        }
        // The ExoPlayer is built on the first local play and reused for later items.
        val p = exo ?: buildPlayer().also { exo = it }
        // Xtream-live via de eigen motor (mptv://); al het andere rechtstreeks.
        val uri = if (LiveEngines.applies(ch.url) && !PlayerLogic.isRelayUrl(ch.url)) {
            LiveEngines.playlistUri(LiveEngines.acquire(this, ch.url))
        } else {
            // Any stream that does not use the live engine stops the current engine before its URL
            // is played directly.
            LiveEngines.stopCurrent()
            ch.url
        }
        val item = MediaItem.Builder().setUri(uri)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(ch.name).build())
            .apply { if (Cast.isHls(uri)) setMimeType(MimeTypes.VIDEO_MP2T) }
            .build()
        // With a position, setMediaItem replaces the previous item and starts at positionMs;
        // prepare and playWhenReady then load and play it.
        p.setMediaItem(item, positionMs)
        p.prepare()
        p.playWhenReady = true
    }

    private fun buildPlayer(): ExoPlayer {
        // Data sources are nested: the tuned HTTP factory built with netMeter is innermost,
        // LiveEngineDataSource wraps it, and HlsTsDataSource is outermost.
        val sources = DefaultMediaSourceFactory(HlsTsDataSource.Factory(LiveEngineDataSource.Factory(PlaybackTuning.httpFactory(netMeter))))
            .setLoadErrorHandlingPolicy(RobustLoadErrorPolicy())
        val p = ExoPlayer.Builder(this, PlaybackTuning.renderersFactory(this))
            .setLoadControl(PlaybackTuning.loadControl())
            .setMediaSourceFactory(sources)
            .build()
        // Track preferences are applied while the player is still empty, before any item is set.
        tracks.applyPreferences(p)
        p.addListener(listener)
        playerView.player = p
        // The media session receives an immutable PendingIntent that opens PlayerActivity.
        val back = PendingIntent.getActivity(this, 0, Intent(this, PlayerActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The lambdas read kindNow and channels when they are called, so the session follows the
        // current item, not the one at build time.
        mediaSession = PlayerMediaSession(this, p, { kindNow() == MediaKind.LIVE }, { PlayerLogic.zapAllowed(kindNow(), channels.size) }, ::zap, back)
        return p
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // Buffering counts as a stall only after the item has been ready once; the initial
                // load is not reported.
                Player.STATE_BUFFERING -> if (wasReady) monitor.hikStart(null)
                // READY resets the retry count, so the retry schedule starts over after every
                // recovery.
                Player.STATE_READY -> { wasReady = true; retries = 0; monitor.hikEinde(); statusText.visibility = View.GONE }
                Player.STATE_ENDED -> onEnded()
            }
        }

        override fun onPlayerError(error: PlaybackException) = onError(error)

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val live = kindNow() == MediaKind.LIVE
            // On resuming a live stream, PlayerLogic decides from the stored pause moment whether
            // to jump to the live edge.
            if (isPlaying && PlayerLogic.shouldSnapToLive(live, pausedAt, SystemClock.elapsedRealtime())) exo?.seekToDefaultPosition()
            // A pause time is stored only when a live stream stopped because playWhenReady is
            // false, meaning a pause. Buffering with playWhenReady still true, and every VOD case,
            // store 0.
            pausedAt = if (!isPlaying && live && exo?.playWhenReady == false) SystemClock.elapsedRealtime() else 0L
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) resumeOnStart = true
        }

        override fun onTracksChanged(t: Tracks) {
            val p = exo ?: return
            // The audio button appears only with more than one audio track; the subtitles button
            // appears with at least one text track.
            findViewById<View>(R.id.audioButton).isVisible = tracks.audioCount(p) > 1
            findViewById<View>(R.id.subsButton).isVisible = tracks.textCount(p) > 0
        }
    }

    /** Vriendelijke fouttekst, eerst een dubbel, dan opnieuw proberen volgens [RetryPlanner]. */
    private fun onError(e: PlaybackException) {
        // The HTTP code is known only when the cause is an invalid-response exception; other
        // errors are logged without it.
        val http = (e.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        monitor.fout(e.errorCodeName, e.message, http?.let { "HTTP $it" })
        AppLog.w("Player", "Afspeelfout ${e.errorCodeName}${http?.let { " (HTTP $it)" } ?: ""}")
        // When switching to a twin stream succeeds, no retry is planned.
        if (twin.tryAutoTwin(e.errorCodeName)) return
        val text = PlaybackErrors.friendly(this, e.errorCodeName)
        // retries counts errors since the last READY; RetryPlanner turns the count into a delay,
        // or into STOP, which leaves the message on screen.
        val delay = RetryPlanner.delayMs(++retries)
        if (delay == RetryPlanner.STOP) {
            showStatus(text, keep = true)
            return
        }
        // The delay is shown in whole seconds, rounded up: 1500 ms shows 2, and 2000 ms also shows
        // 2.
        showStatus(text + "\n" + getString(R.string.player_retrying, ((delay + 999) / 1000).toInt()), keep = true)
        ui.postDelayed(retry, delay)
    }

    private val retry = Runnable {
        val p = exo ?: return@Runnable
        monitor.herstel("opnieuw proberen (poging $retries)", automatisch = true)
        // A live stream restarts at its live edge; VOD prepares again from its current position.
        if (kindNow() == MediaKind.LIVE) p.seekToDefaultPosition()
        p.prepare()
    }

    private fun onEnded() {
        saveProgress()
        // Progress is saved first; without a next episode, playback simply stays ended.
        if (PlayerLogic.nextEpisodeIndex(channels, index) == null) return
        nextCountdown = PlayerLogic.NEXT_EPISODE_COUNTDOWN_S
        nextEpisodeBox.visibility = View.VISIBLE
        // post runs the first tick right away, so the box shows the full count at once.
        ui.post(nextTick)
    }

    private val nextTick: Runnable = Runnable {
        // Counts down once per second. If the countdown started at 5, the text shows 5 down to 1,
        // and the sixth run zaps.
        if (nextCountdown <= 0) {
            cancelNextEpisode()
            // The next index is looked up again at zero, because the queue may have changed during
            // the countdown.
            PlayerLogic.nextEpisodeIndex(channels, index)?.let { zapper.now(it) }
        } else {
            findViewById<TextView>(R.id.nextEpisodeText).text = getString(R.string.player_next_episode, nextCountdown--)
            ui.postDelayed(nextTick, 1000L)
        }
    }

    private fun cancelNextEpisode() {
        ui.removeCallbacks(nextTick)
        nextEpisodeBox.visibility = View.GONE
    }

    /** Bewaart de positie van een film of aflevering (alleen na [WatchStore.record]). */
    private fun saveProgress() {
        val p = exo ?: return
        val ch = currentChannel() ?: return
        // Only movies and episodes store a position; live streams are skipped.
        if (!isVodKind()) return
        // An unknown duration is saved as 0.
        watch.savePosition(ch.url, p.currentPosition, p.duration.takeIf { it != C.TIME_UNSET } ?: 0L)
    }

    /** Elke [PlayerLogic.SAVE_POSITION_MS]: positie bewaren, motorvoorraad en hartslag. */
    private val tick: Runnable = Runnable {
        saveProgress()
        val p = exo
        // Saving progress above always runs; monitor reporting only happens while a monitor record
        // is active.
        if (p != null && monitor.actief) {
            val engine = LiveEngines.active()
            if (engine != null && kindNow() == MediaKind.LIVE) {
                LiveEngines.playerBufferMs = p.totalBufferedDuration
                // Supply is the player's buffer plus the engine's ready-ahead seconds in
                // milliseconds. For example, 4000 ms buffered and 6 s ahead give 10000 ms, which
                // PlayerLogic.engineSpeed turns into a playback speed.
                val voorraad = p.totalBufferedDuration + (engine.status().readyAheadS * 1000).toLong()
                val speed = PlayerLogic.engineSpeed(voorraad, p.playbackParameters.speed)
                // The speed is set only when it differs, so most ticks change no player
                // parameters.
                if (speed != p.playbackParameters.speed) p.setPlaybackSpeed(speed)
                monitor.gebeurtenis(engine.drainStats())
            }
            monitor.hartslag(stateName(p.playbackState), p.totalBufferedDuration, null, null, netMeter.laatsteBps())
            // The network period is reported with the tick length in seconds.
            netMeter.drainPeriode()?.let { monitor.netwerk(it, (PlayerLogic.SAVE_POSITION_MS / 1000).toInt()) }
        }
        // The tick reschedules itself; onStart and onStop add and remove it, so it runs only while
        // the activity is started.
        ui.postDelayed(tick, PlayerLogic.SAVE_POSITION_MS)
    }

    private fun stateName(s: Int) = when (s) {
        Player.STATE_READY -> "speelt"
        Player.STATE_BUFFERING -> "buffert"
        Player.STATE_ENDED -> "einde"
        else -> "stil"
    }

    private fun finishMonitor(reden: String) {
        monitor.finish(reden)?.let { StreamHistory.append(this, it) }
    }

    // --- Zappen ----------------------------------------------------------------------------

    private fun zap(delta: Int) {
        // While a target is still pending in the debouncer, the next zap counts from that target
        // instead of from the playing item; a negative result means no zap.
        val target = PlayerLogic.zapTarget(kindNow(), zapper.pendingIndex ?: index, delta, channels.size)
        if (target < 0) return
        showStatus(channels[target].name)
        zapper.request(target)
    }

    private val commitNumber = Runnable {
        numberText.visibility = View.GONE
        // The typed number is committed against the queue size; a null result zaps nowhere.
        numbers.commit(channels.size)?.let { zapper.now(it) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key-up events, and every key before setup finished, go to the default handling.
        if (event.action != KeyEvent.ACTION_DOWN || !::cast.isInitialized) return super.dispatchKeyEvent(event)
        val p = exo
        val live = kindNow() == MediaKind.LIVE
        val state = PlayerRemote.State(
            live = live,
            liveRewind = live && p != null && PlayerGestureController.livePointMs(p) > PlayerLogic.LIVE_REWIND_MARGIN_MS,
            controlsVisible = playerView.isControllerFullyVisible,
            overlayOpen = channelPanel.isVisible || infoOverlay.isVisible,
            canZap = PlayerLogic.zapAllowed(kindNow(), channels.size),
        )
        when (PlayerRemote.map(event.keyCode, state)) {
            PlayerRemote.Action.PASS -> return super.dispatchKeyEvent(event)
            PlayerRemote.Action.SHOW_CONTROLS -> playerView.showController()
            PlayerRemote.Action.CHANNEL_LIST -> showChannelPanel()
            PlayerRemote.Action.INFO -> showInfo()
            PlayerRemote.Action.ZAP_NEXT -> zap(1)
            PlayerRemote.Action.ZAP_PREV -> zap(-1)
            // Jumps back only when the history holds a previous item; a negative value means there
            // is none.
            PlayerRemote.Action.LAST_CHANNEL -> history.previous.takeIf { it >= 0 }?.let { zapper.now(it) }
            PlayerRemote.Action.SEEK_BACK -> gestures.seekStep(-1)
            PlayerRemote.Action.SEEK_FORWARD -> gestures.seekStep(1)
            PlayerRemote.Action.PLAY_PAUSE -> p?.let { if (it.isPlaying) it.pause() else it.play() }
            PlayerRemote.Action.PLAY -> p?.play()
            PlayerRemote.Action.PAUSE -> p?.pause()
            PlayerRemote.Action.DIGIT -> {
                numberText.text = numbers.type(PlayerRemote.digitOf(event.keyCode))
                numberText.visibility = View.VISIBLE
                ui.removeCallbacks(commitNumber)
                // Each digit restarts the commit timer, so a number with several digits is
                // committed numbers.timeoutMs after the last key.
                ui.postDelayed(commitNumber, numbers.timeoutMs)
            }
            PlayerRemote.Action.CONSUME -> Unit
        }
        // Every action other than PASS consumes the key, including CONSUME, which does nothing.
        return true
    }

    // --- Overlays --------------------------------------------------------------------------

    private val hideInfo = Runnable { infoOverlay.visibility = View.GONE }
    private val hideStatus = Runnable { statusText.visibility = View.GONE }

    private fun showStatus(text: String) = showStatus(text, keep = false)

    private fun showStatus(text: String, keep: Boolean) {
        statusText.text = text
        statusText.visibility = View.VISIBLE
        ui.removeCallbacks(hideStatus)
        // A kept status stays until the next call, the next READY or the next item. Any other
        // status hides after 2.5 s. Each call cancels the previous pending hide.
        if (!keep) ui.postDelayed(hideStatus, 2500L)
    }

    private fun showInfo() {
        findViewById<TextView>(R.id.infoTitle).text = currentChannel()?.name
        twin.offerTwin(twinButton)
        infoOverlay.visibility = View.VISIBLE
        ui.removeCallbacks(hideInfo)
        // The overlay hides after 8 s, and reopening it restarts that timer.
        ui.postDelayed(hideInfo, 8000L)
    }

    private fun showChannelPanel() {
        hideOverlays()
        channelPanel.visibility = View.VISIBLE
        val list = findViewById<RecyclerView>(R.id.channelList)
        // A negative adapter position skips the scroll; the list still takes focus.
        channelAdapter.positionOf(index).takeIf { it >= 0 }?.let { list.scrollToPosition(it) }
        list.requestFocus()
    }

    /** Sluit het kanaalpaneel en de info; true als er iets open stond. */
    private fun hideOverlays(): Boolean {
        val open = channelPanel.isVisible || infoOverlay.isVisible
        channelPanel.visibility = View.GONE
        infoOverlay.visibility = View.GONE
        return open
    }

    /** De gids in de info-overlay: het lopende programma met voortgang en het volgende. */
    fun applyEpg(entries: List<Epg.Entry>) {
        val now = Epg.current(entries)
        findViewById<TextView>(R.id.infoNow).text = now?.let { "${it.time}  ${it.title}" }.orEmpty()
        val progress = now?.let { PlayerLogic.epgProgress(it.startEpoch, it.endEpoch, System.currentTimeMillis() / 1000) }
        findViewById<ProgressBar>(R.id.infoProgress).apply { isVisible = progress != null; this.progress = progress ?: 0 }
        findViewById<TextView>(R.id.infoNext).text =
            Epg.nextAfter(entries, now, System.currentTimeMillis())?.let { "${it.time}  ${it.title}" }.orEmpty()
    }

    private fun loadGuide(ch: Channel) {
        // The overlay is cleared first, so a non-live item or a channel without a guide never
        // shows the previous channel's programmes.
        applyEpg(emptyList())
        if (StreamKey.kindOf(ch.url) != MediaKind.LIVE) return
        val sid = Epg.streamId(ch.url) ?: return
        val cached = EpgCache.get(sid)
        cached?.let { applyEpg(it) }
        // A cached guide shows at once and a fresh one is still fetched; without saved Xtream
        // credentials, only the cache is used.
        loadEpg(sid, ch, cached, Xtream.fromPrefs(this) ?: return)
    }

    /**
     * Haalt de gids voor een stream op en werkt de overlay bij, maar alleen wanneer het
     * kanaal intussen nog steeds hetzelfde is.
     *
     * Een lege lijst wordt alleen toegepast wanneer er geen [cached] gids was; zo wist een
     * mislukte ophaalactie geen al getoonde programma-informatie.
     */
    private fun loadEpg(
        streamId: String,
        channel: Channel,
        cached: List<Epg.Entry>?,
        creds: Xtream.Credentials
    ) {
        lifecycleScope.launch {
            // The start time serves only the two log lines.
            val t = SystemClock.elapsedRealtime()
            // Any failure, including a cancelled fetch, becomes an empty list, so an error and a
            // stream without a guide are handled the same way.
            val entries = withContext(Dispatchers.IO) { try { Epg.fetchBest(creds, streamId) } catch (_: Throwable) { emptyList() } }
            if (entries.isEmpty()) {
                AppLog.w("Epg", "Geen gidsgegevens voor stream $streamId (${SystemClock.elapsedRealtime() - t}ms)")
            } else {
                AppLog.i("Epg", "Gids voor stream $streamId: ${entries.size} programma's in ${SystemClock.elapsedRealtime() - t}ms")
                // Only non-empty results are cached, so a failed fetch never overwrites a stored
                // guide.
                EpgCache.put(streamId, entries)
            }
            // The channel may have changed during the fetch, so the result is only shown for the same
            // URL.
            if (currentChannel()?.url == channel.url && (entries.isNotEmpty() || cached == null)) {
                applyEpg(entries)
            }
        }
    }

    /**
     * Test op de achtergrond of het cloud-relais bereikbaar is en legt het resultaat
     * (met tijdstip) vast in [cloudOk] en [cloudOkAt].
     */
    internal fun startCloudProbe(base: String, id: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val ok = CastCloud.probe(base, id)
            // Switch to the main thread first, so the fields and the log are written there and not on
            // IO.
            withContext(Dispatchers.Main) {
                cloudOk = ok
                // The timestamp lets readers judge how old the result is.
                cloudOkAt = SystemClock.elapsedRealtime()
                AppLog.i("Cast", if (ok) "Cloud-relais bereikbaar" else "Cloud-relais niet bereikbaar (${AppLog.hostOf(base)})")
            }
        }
    }

    // --- PiP, alleen geluid, netwerk ---------------------------------------------------------

    private fun enterPip() {
        val v = exo?.videoSize
        // An unknown video size is passed as 0 by 0 with ratio 1, and PlayerLogic.pipAspect turns
        // the values into the window's aspect ratio.
        val (w, h) = PlayerLogic.pipAspect(v?.width ?: 0, v?.height ?: 0, v?.pixelWidthHeightRatio ?: 1f)
        // The system can refuse picture-in-picture, so a failure is only logged and playback stays
        // full screen.
        runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(w, h)).build()) }
            .onFailure { AppLog.w("UI", "Kleine weergave niet mogelijk: ${it.javaClass.simpleName}") }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (!::cast.isInitialized) return
        if (isInPictureInPictureMode) hideOverlays()
        // Player controls are off inside the small window and come back when it closes.
        playerView.useController = !isInPictureInPictureMode
    }

    /** Sluit deze speler vanuit de kleine weergave (een nieuwe speler gaat open). */
    fun afsluitenVanuitPip() = finish()

    /** Alleen geluid: de sessie gaat naar [PlaybackService] en het afspelen loopt door op de achtergrond. */
    private fun audioOnly() {
        // The flag makes onStop skip the pause, and makes onStart take the session back from
        // PlaybackService.
        PlayerMediaSession.audioOnly = true
        PlaybackService.start(this)
        hideOverlays()
        moveTaskToBack(true)
    }

    private fun netOk(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // Whether a network exists, is behind a captive portal or is validated goes to
        // PlayerLogic.netState; only OK counts as usable.
        return PlayerLogic.netState(
            caps != null,
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true,
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
        ) == PlayerLogic.NetState.OK
    }

    // --- Levenscyclus ------------------------------------------------------------------------

    override fun onStart() {
        super.onStart()
        if (!::cast.isInitialized) return
        cast.onStart()
        if (PlayerMediaSession.audioOnly) {
            PlayerMediaSession.audioOnly = false
            // Returning from audio-only clears the flag first, then detaches this activity's
            // session from the service.
            PlaybackService.detach(mediaSession?.session)
        }
        if (resumeOnStart) exo?.play()
        // Removing before posting keeps a single tick chain even when onStart runs again.
        ui.removeCallbacks(tick)
        ui.postDelayed(tick, PlayerLogic.SAVE_POSITION_MS)
    }

    override fun onStop() {
        super.onStop()
        if (!::cast.isInitialized) return
        cast.onStop()
        ui.removeCallbacks(tick)
        saveProgress()
        // A pending debounced zap is dropped, so no item loads while the activity is stopped.
        zapper.cancel()
        // Playback keeps running in picture-in-picture and in audio-only mode; otherwise it pauses
        // once the activity is hidden.
        if (!isInPictureInPictureMode && !PlayerMediaSession.audioOnly) exo?.pause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::cast.isInitialized) sleep.saveState(outState)
    }

    override fun onDestroy() {
        if (::cast.isInitialized) {
            // Clears every pending ui task first, so no retry, tick or countdown runs against the
            // released player.
            ui.removeCallbacksAndMessages(null)
            sleep.onDestroy()
            saveProgress()
            finishMonitor("speler gesloten")
            cast.release()
            mediaSession?.release()
            // The session is released before the player it wraps, and exo is then set to null so
            // any late callback finds no player.
            exo?.release()
            exo = null
            LiveEngines.stopCurrent()
            PlayerPip.afmelden(this)
        }
        super.onDestroy()
    }
}
