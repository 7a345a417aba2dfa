package com.welvivel.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import coil.Coil
import coil.dispose
import coil.request.ImageRequest

/**
 * Channel adapter: group header rows plus channel rows. Each channel
 * row shows the name with now/next EPG lines, the group, a slim
 * progress strip for the current programme and a dedicated favourite
 * button.
 *
 * Focus feedback comes from `bg_row_focus` plus [Motion.pressable].
 */
class ChannelAdapter(
    private val onClick: (Channel) -> Unit,
    private val isFavorite: (Channel) -> Boolean,
    private val onFavoriteToggle: (Channel, View) -> Unit,
    private val nowLine: (Channel) -> String? = { null },
    private val onVisible: (Channel) -> Unit = {},
    /** Progress 0..1 of the channel's current programme, or null when
     *  there is none. Shown only when [nowLine] is. */
    private val nowProgress: (Channel) -> Float? = { null },
    /** Second EPG line (the next programme), or null. */
    private val nextLine: (Channel) -> String? = { null },
    /** True for the channel that was last watched; its row gets the
     *  accent title and highlighted background. Default { false } =
     *  no row is marked. */
    private val isLastWatched: (Channel) -> Boolean = { false }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Held only while attached; it is used to check isComputingLayout before notifying.
    private var recycler: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recycler = recyclerView
        // Rows update in place instead of cross-fading on change.
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The reference is cleared only when the detaching view is the one stored. Detaching from
        // some other RecyclerView leaves it intact.
        if (recycler === recyclerView) recycler = null
    }

    private fun notifyRow(url: String) {
        // The property is copied to a local so it can be smart-cast after the null check.
        val recycler = recycler
        if (recycler == null || !recycler.isComputingLayout) {
            notifyRowNow(url)
            return
        }

        // Notifying while RecyclerView is computing its layout throws;
        // defer the rebind to the next Looper turn.
        recycler.post { notifyRowNow(url) }
    }

    private fun notifyRowNow(url: String) {
        // Only the first row with this URL is rebound. Duplicate URLs after it keep their old
        // binding.
        val idx = rows.indexOfFirst { it is Row.Item && it.channel.url == url }
        if (idx >= 0) notifyItemChanged(idx)
    }

    /** The index of the row that belongs to [url], or -1. */
    fun positionOf(url: String): Int = rows.indexOfFirst { it is Row.Item && it.channel.url == url }

    /** The index of the channel row whose [StreamKey] equals [key], or -1. */
    fun positionOfKey(key: String): Int =
        rows.indexOfFirst { it is Row.Item && StreamKey.of(it.channel.url) == key }

    /** The first channel-row position in the adapter, or -1 when none. */
    fun firstItemPosition(): Int = rows.indexOfFirst { it is Row.Item }

    /** The first channel-row position at or after [from], or -1. */
    fun nextItemPosition(from: Int): Int =
        (from.coerceAtLeast(0) until rows.size).firstOrNull { rows[it] is Row.Item } ?: -1

    /**
     * Remove one channel by URL from the rendered rows. Returns true
     * only when a rendered channel was removed.
     */
    fun removeChannel(url: String): Boolean {
        // Only the first matching row is removed, even when the URL appears more than once.
        val idx = rows.indexOfFirst { it is Row.Item && it.channel.url == url }
        if (idx < 0) return false
        rows.removeAt(idx)
        val recycler = recycler
        if (recycler == null || !recycler.isComputingLayout) {
            notifyItemRemoved(idx)
        } else {
            // The row is already gone from rows, so a deferred positional notify could name an
            // index that no longer matches by the next Looper turn. A full rebind stays consistent
            // whatever happens in between.
            recycler.post { notifyDataSetChanged() }
        }
        return true
    }

    /** Number of channel rows; headers are ignored. */
    fun channelCount(): Int = rows.count { it is Row.Item }

    /** Rendered rows: group headers and channel items. */
    private val rows = mutableListOf<Row>()

    /** Replaces all rows and rebinds the list. */
    fun submit(newRows: List<Row>) {
        // The elements are copied into the adapter's own list, so later changes to the caller's
        // list are not seen.
        rows.clear()
        rows += newRows
        notifyDataSetChanged()
    }

    /** Targeted rebind of a single channel row. */
    fun refreshItem(channel: Channel) {
        notifyRow(channel.url)
    }

    /** Targeted rebind of the channel row with [url]. */
    fun refreshChannel(url: String) {
        notifyRow(url)
    }

    /** Rebinds every row, deferred while RecyclerView is computing layout. */
    fun refreshAll() {
        val recycler = recycler
        if (recycler == null || !recycler.isComputingLayout) {
            notifyDataSetChanged()
            return
        }
        recycler.post { notifyDataSetChanged() }
    }

    // Any row that is not a header is bound as a channel row.
    override fun getItemViewType(position: Int) =
        if (rows[position] is Row.Header) TYPE_HEADER else TYPE_CHANNEL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.item_header, parent, false))
        } else {
            val vh = ChannelHolder(inflater.inflate(R.layout.item_channel, parent, false))
            // Press/focus feedback on the whole row.
            Motion.pressable(vh.itemView)
            vh
        }
    }

    // Changing this does not rebind anything, so callers must refresh for it to show.
    var showGroup: Boolean = true

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderHolder).title.text = row.title
            is Row.Item -> {
                val vh = holder as ChannelHolder
                val c = row.channel
                vh.name.text = DisplayName.guideChannel(c.name)
                // Last-watched channel: accent title plus a highlighted
                // background; every other row gets the defaults back.
                val isResume = isLastWatched(c)
                // Both the colour and the background are set on every bind. Recycled holders may
                // still carry the last-watched styling from another channel.
                vh.name.setTextColor(
                    ContextCompat.getColor(
                        vh.itemView.context,
                        if (isResume) R.color.accent else R.color.textPrimary
                    )
                )
                vh.itemView.setBackgroundResource(
                    if (isResume) R.drawable.polish_bg_last_watched
                    else R.drawable.bg_row_focus
                )
                // Group caption, only when enabled and non-blank.
                val groupText = DisplayName.category(c.group)
                if (showGroup && !groupText.isNullOrBlank()) {
                    vh.group.visibility = View.VISIBLE
                    vh.group.text = groupText
                } else {
                    vh.group.visibility = View.GONE
                }
                // EPG now-line, taken verbatim; hidden when blank.
                val now = nowLine(c)
                if (now.isNullOrBlank()) {
                    vh.now.visibility = View.GONE
                } else {
                    vh.now.visibility = View.VISIBLE
                    vh.now.text = now
                }
                // Progress of the current programme, shown only
                // alongside a now-line.
                val progress = if (!now.isNullOrBlank()) nowProgress(c) else null
                if (progress == null) {
                    vh.progress.visibility = View.GONE
                } else {
                    vh.progress.visibility = View.VISIBLE
                    // The 0..1 fraction is scaled to thousandths and truncated, so 0.4237 becomes
                    // 423 and 1.0 becomes 1000.
                    vh.progress.progress = (progress * 1000).toInt()
                }
                // Next-line, only when there is a next title.
                val next = nextLine(c)
                if (next.isNullOrBlank()) {
                    vh.next.visibility = View.GONE
                } else {
                    vh.next.visibility = View.VISIBLE
                    vh.next.text = next
                }
                vh.logo.contentDescription = DisplayName.guideChannel(c.name)
                if (c.logo.isNullOrBlank()) {
                    vh.logo.dispose()
                    vh.logo.setImageResource(R.drawable.ic_tv_placeholder)
                } else {
                    val loader = Coil.imageLoader(vh.logo.context)
                    val request = ImageRequest.Builder(vh.logo.context)
                        .data(c.logo)
                        .target(vh.logo)
                        .placeholder(R.drawable.ic_tv_placeholder)
                        .error(R.drawable.ic_tv_placeholder)
                        .build()
                    loader.enqueue(request)
                }
                val fav = isFavorite(c)
                vh.fav.setImageResource(
                    if (fav) R.drawable.ic_star_filled else R.drawable.ic_star_outline
                )
                vh.fav.contentDescription = vh.itemView.context.getString(
                    if (fav) R.string.list_fav_remove_desc else R.string.list_fav_add_desc,
                    c.name
                )
                // Listeners are set again on every bind because they capture this row's channel. A
                // recycled holder would otherwise act on the channel it showed before.
                vh.fav.setOnClickListener { v -> onFavoriteToggle(c, v) }
                vh.itemView.setOnClickListener { onClick(c) }
                // Long-press on the row itself toggles the favourite.
                vh.itemView.setOnLongClickListener { v ->
                    Haptics.longPress(v)
                    onFavoriteToggle(c, v)
                    true
                }
                // Row keys: RIGHT moves focus to the star, MENU/BOOKMARK
                // toggles the favourite.
                vh.itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        // The key is consumed only when the star actually took focus. Otherwise
                        // the default focus search still handles RIGHT.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> vh.fav.requestFocus()
                        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BOOKMARK -> {
                            onFavoriteToggle(c, vh.itemView)
                            true
                        }
                        else -> false
                    }
                }
                // Star keys: LEFT returns to the row, RIGHT is consumed
                // (nothing focusable after the star), MENU/BOOKMARK toggles.
                vh.fav.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        // RIGHT is consumed so focus cannot jump from the star to some other view
                        // outside the row.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> true
                        KeyEvent.KEYCODE_DPAD_LEFT -> vh.itemView.requestFocus()
                        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BOOKMARK -> {
                            onFavoriteToggle(c, vh.fav)
                            true
                        }
                        else -> false
                    }
                }
                // This runs on every bind, including rebinds and scrolling back, so it can fire
                // many times for the same channel.
                onVisible(c)
            }
        }
    }

    override fun getItemCount() = rows.size

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_CHANNEL = 1
    }

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.headerTitle)
    }

    class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channelName)
        val group: TextView = view.findViewById(R.id.channelGroup)
        val now: TextView = view.findViewById(R.id.channelNow)
        val progress: ProgressBar = view.findViewById(R.id.channelNowProgress)
        val next: TextView = view.findViewById(R.id.channelNext)
        val logo: ImageView = view.findViewById(R.id.channelLogo)
        val fav: ImageButton = view.findViewById(R.id.favButton)
    }

}
