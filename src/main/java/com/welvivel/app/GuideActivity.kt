/*
 * Builds the guide by hand. Channels load once on IO, and render removes and re-adds absolutely
 * placed views for the ruler, the visible rows, their programme blocks and the now line. Scrolling
 * and layout changes redraw only when the visible row range changes, and a one-minute tick keeps
 * the now line current while the screen is started. request fetches the day guide once per visible
 * row, falling back to EpgLoader, and both paths call render again. Tapping a running programme
 * plays the channel; a future one opens a reminder dialog.
 */
package com.welvivel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.TimeZone

/**
 * Tv-gids: live zenders onder elkaar, de tijd vanaf het huidige halfuur naar rechts (liniaal en nu-lijn).
 * Alleen de zichtbare rijen worden getekend en vragen hun daggids op.
 */
class GuideActivity : AppCompatActivity() {

    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    private lateinit var scroll: ScrollView
    private lateinit var names: FrameLayout
    private lateinit var grid: FrameLayout
    private var channels: List<Channel> = emptyList()
    private var creds: Xtream.Credentials? = null
    /**
     * Clamped zoom factor, saved in settings under guide_zoom.
     */
    private var zoom = 1f
    /**
     * Row range drawn last; compared with rows() to skip redraws.
     */
    private var shown = IntRange.EMPTY
    /** Zenders waarvan de daggids al gevraagd is. */
    private val asked = HashSet<String>()
    private val rowPx by lazy { resources.getDimensionPixelSize(R.dimen.guide_row_height) }
    private val headerPx by lazy { resources.getDimensionPixelSize(R.dimen.guide_header_height) }

    /** Schuift elke minuut de nu-lijn (en zo nodig het venster) op. */
    private val tick = object : Runnable {
        override fun run() { render(); scroll.postDelayed(this, 60_000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the gate fails, onCreate returns before the views exist, which is why onStart and
        // onStop check scroll first.
        if (!License.gate(this)) return
        setContentView(R.layout.activity_guide)
        AppLog.i("UI", "Gids geopend")
        scroll = findViewById(R.id.guideScroll)
        names = findViewById(R.id.guideNames)
        grid = findViewById(R.id.guideGrid)
        zoom = GuideMath.clampZoom(prefs.getFloat("guide_zoom", 1f))
        findViewById<View>(R.id.guideZoomIn).setOnClickListener { zoomBy(1) }
        findViewById<View>(R.id.guideZoomOut).setOnClickListener { zoomBy(-1) }
        // Scrolling redraws only when it changes which rows are visible.
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> if (rows() != shown) render() }
        // Posted because rows() needs scroll.height, which is final only after layout.
        scroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> scroll.post { if (rows() != shown) render() } }
        creds = Xtream.fromPrefs(this)
        lifecycleScope.launch {
            // Cache and network are read on IO; render then runs back on the main thread.
            channels = withContext(Dispatchers.IO) { loadChannels() }
            // The empty text shows only when no channels came back.
            findViewById<TextView>(R.id.guideStatus).apply { setText(R.string.guide_empty); isVisible = channels.isEmpty() }
            render()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!::scroll.isInitialized) return
        // Removing first keeps an onStart after onStop from starting a second loop; run draws at
        // once and schedules the next minute.
        scroll.removeCallbacks(tick)
        tick.run()
    }

    override fun onStop() {
        super.onStop()
        if (::scroll.isInitialized) scroll.removeCallbacks(tick)
    }

    /** Live zenders: uit het geheugen, anders de cache, anders het netwerk; daarna het volwassenenfilter. */
    private fun loadChannels(): List<Channel> {
        // ifEmpty { null } lets an empty list fall through: an empty store goes to the cache, an
        // empty or missing cache to the network, and a failure ends in an empty list.
        val all = ChannelStore.all.ifEmpty { null } ?: readCachedChannels()?.ifEmpty { null }
            ?: prefs.getString("playlist_url", null)?.let { url ->
                loadChannelsFromUrl(url).onFailure { AppLog.w("UI", "Gids: zenders laden mislukt: ${it.javaClass.simpleName}") }.getOrNull()
            }.orEmpty()
        // Only LIVE streams enter the guide.
        val live = all.filter { StreamKey.kindOf(it.url) == MediaKind.LIVE }
        // The adult filter is on unless hide_adult is set to false.
        return GuideFilter.visible(live, prefs.getBoolean("hide_adult", true))
    }

    /**
     * Channel list from the previous run, from the cache; on any error — null.
     */
    private fun readCachedChannels(): List<Channel>? = try {
        // Catching Throwable also turns Errors into null, which reads as "no cache".
        ChannelSource.readCache(this)
    } catch (e: Throwable) { null }

    private fun zoomBy(direction: Int) {
        zoom = GuideMath.nextZoom(zoom, direction)
        // Saved at once, so the next visit opens at the same zoom.
        prefs.edit().putFloat("guide_zoom", zoom).apply()
        render()
    }

    /**
     * Indices of the rows inside the scroll window, given header and row height.
     */
    private fun rows() = GuideMath.visibleRows(scroll.scrollY, scroll.height, headerPx, rowPx, channels.size)

    /** Tekent liniaal, de zichtbare rijen en de nu-lijn opnieuw. */
    private fun render() {
        val now = System.currentTimeMillis()
        // The window starts at GuideMath.windowStart with the local offset (daylight saving
        // included) and ends nine hours after now.
        val start = GuideMath.windowStart(now, TimeZone.getDefault().getOffset(now).toLong())
        val end = now + 9 * 3_600_000L
        // Pixels per minute scale with zoom; x maps an epoch millisecond time to a horizontal
        // offset.
        val ppm = resources.getDimension(R.dimen.guide_px_per_minute) * zoom
        val x = { ms: Long -> GuideMath.xFor(ms, start, ppm) }
        val width = x(end)
        val height = headerPx + channels.size * rowPx
        // Every render rebuilds all views from scratch.
        names.removeAllViews()
        grid.removeAllViews()
        // Sizes cover all channels, so the scroll range is right even though only visible rows get
        // views.
        names.layoutParams = names.layoutParams.apply { this.height = height }
        grid.layoutParams = grid.layoutParams.apply { this.width = width; this.height = height }
        val slot = GuideMath.rulerSlotMs(zoom)
        // ReminderFormat.time takes seconds, hence t / 1000; each label gets the width x(start +
        // slot).
        for (t in start until end step slot) {
            place(grid, label(ReminderFormat.time(t / 1000), R.color.guide_ruler), x(t), 0, x(start + slot), headerPx)
        }
        shown = rows()
        val reminders = Reminders(this).ids()
        // Gap between rows and blocks is 2 dp, for example 4 px at density 2.
        val gap = (2 * resources.displayMetrics.density).toInt()
        for (i in shown) {
            val ch = channels[i]
            val top = headerPx + i * rowPx
            val name = label(DisplayName.guideChannel(ch.name), R.color.guide_text, R.color.guide_channel)
            place(names, name.tappable { play(i) }, 0, top, FrameLayout.LayoutParams.MATCH_PARENT, rowPx - gap)
            // A channel without an Epg stream id gets a name but no blocks.
            val sid = Epg.streamId(ch.url) ?: continue
            // Epg times are epoch seconds and are multiplied by 1000; entries with a start of 0,
            // or outside the window, are dropped.
            val entries = EpgCache.get(sid).orEmpty().filter { it.startEpoch > 0 && it.endEpoch * 1000 > start && it.startEpoch * 1000 < end }
            // The no-guide text shows only when nothing is cached and no fetch can help: no
            // credentials, or a guide known to be empty.
            if (entries.isEmpty() && (creds == null || EpgLoader.knownEmpty(sid))) {
                place(grid, label(getString(R.string.guide_no_guide), R.color.guide_ruler), 0, top, width, rowPx - gap)
            }
            // Called for every visible row; request returns by itself when there is nothing to
            // ask.
            request(sid)
            for (e in entries) {
                val s = e.startEpoch * 1000
                // Blocks that begin before the window are clamped to the left edge.
                val left = maxOf(0, x(s))
                // Colour marks a programme as running now, already ended or still to come.
                val bg = when {
                    GuideMath.isNow(s, e.endEpoch * 1000, now) -> R.color.guide_block_now
                    e.endEpoch * 1000 <= now -> R.color.guide_block_past
                    else -> R.color.guide_block
                }
                val block = label("${e.title}\n${e.time}", R.color.guide_text, bg).tappable { onProgramme(i, e) }
                // The bell marks programmes whose reminder id is in the stored set.
                if (ReminderMath.idFor(StreamKey.of(ch.url), e.startEpoch) in reminders) {
                    block.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reminder_bell, 0, 0, 0)
                }
                // The right edge is capped at the window end; the width minus the gap is at least
                // 1 px.
                place(grid, block, left, top, (minOf(width, x(e.endEpoch * 1000)) - left - gap).coerceAtLeast(1), rowPx - gap)
            }
        }
        // Added last, so the now line sits above the blocks.
        place(grid, View(this).apply { setBackgroundColor(getColor(R.color.guide_now_line)) }, x(now), 0, gap, height)
    }

    /** Daggids (get_simple_data_table) voor een zichtbare rij; zonder daggids de korte gids via [EpgLoader]. */
    private fun request(sid: String) {
        // Without credentials no day guide can be asked for.
        val c = creds ?: return
        // asked.add returns false for a channel already requested, so each channel is asked at
        // most once per activity.
        if (EpgCache.rich(sid) || EpgLoader.knownEmpty(sid) || !asked.add(sid)) return
        lifecycleScope.launch {
            val day = withContext(Dispatchers.IO) {
                // Errors count as an empty day.
                runCatching { Epg.fetchDay(c, sid, System.currentTimeMillis()) }.getOrDefault(emptyList())
            }
            if (day.isNotEmpty()) {
                // Stored as rich, so later renders skip this request.
                EpgCache.put(sid, day, rich = true)
                render()
            } else {
                // Otherwise EpgLoader loads the short guide, with render as its callback.
                EpgLoader.load(this@GuideActivity, sid) { render() }
            }
        }
    }

    /** Loopt het programma: kijken. Komt het nog: herinnering zetten of weghalen. */
    private fun onProgramme(i: Int, e: Epg.Entry) {
        val now = System.currentTimeMillis()
        // A running programme plays at once.
        if (GuideMath.isNow(e.startEpoch * 1000, e.endEpoch * 1000, now)) return play(i)
        // Ended programmes do nothing; this check works in seconds.
        if (!ReminderMath.isFuture(e.startEpoch, now / 1000)) return
        val ch = channels[i]
        val reminders = Reminders(this)
        val id = ReminderMath.idFor(StreamKey.of(ch.url), e.startEpoch)
        // Whether a reminder already exists decides the button label and action.
        val set = id in reminders.ids()
        AlertDialog.Builder(this)
            .setTitle(e.title)
            .setMessage(ReminderFormat.dayAndRange(this, e.startEpoch, e.endEpoch, now) + "\n\n" + e.description)
            .setPositiveButton(if (set) R.string.guide_reminder_remove else R.string.guide_reminder_set) { _, _ ->
                if (set) reminders.remove(id) else remind(reminders, ReminderMath.create(ch, e.title, e.startEpoch))
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun remind(reminders: Reminders, r: Reminder) {
        // Zonder deze toestemming toont ReminderReceiver vanaf Android 13 niets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // The permission request does not wait: the reminder is added either way, and a false from
        // add shows a toast.
        if (!reminders.add(r)) Toast.makeText(this, R.string.guide_reminder_failed, Toast.LENGTH_SHORT).show()
    }

    private fun play(i: Int) {
        AppLog.i("UI", "Gids: kanaal openen: \"${channels[i].name}\"")
        PlayerLauncher.open(this, channels, i)
    }

    private fun label(text: String, color: Int, bg: Int? = null) = TextView(this).apply {
        this.text = text
        setTextColor(getColor(color))
        textSize = 12f
        maxLines = 2
        ellipsize = android.text.TextUtils.TruncateAt.END
        // Padding is in raw pixels, not dp.
        setPadding(8, 4, 8, 4)
        bg?.let { setBackgroundColor(getColor(it)) }
    }

    private fun TextView.tappable(onClick: () -> Unit) = apply {
        // Focusable so the d-pad can reach names and blocks; guide_focus is drawn as the
        // foreground.
        isFocusable = true
        foreground = ContextCompat.getDrawable(context, R.drawable.guide_focus)
        setOnClickListener { onClick() }
    }

    private fun place(parent: FrameLayout, v: View, x: Int, y: Int, w: Int, h: Int) =
        parent.addView(v, FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y })
}
