package com.welvivel.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load

/**
 * Player channel list. Logo (Coil, null-tolerant), number, name and
 * optional "now playing"; filter `ListSearch` + `PlayerLogic.filterPreNormalized`,
 * with search keys recomputed only when the list object changes.
 */
class PlayerChannelAdapter(
    private val nowLine: (Channel) -> String? = { null },
    private val onVisible: (Channel) -> Unit = {},
    /** Name shown in the row. Defaults to the raw name. */
    private val nameOf: (Channel) -> String = { it.name },
    /** Star state per row; by default no channel is a favorite. */
    private val isFavorite: (Channel) -> Boolean = { false },
    /** Receives the star view itself (not the whole item); returns the new state. */
    private val onToggleFavorite: (Channel, View) -> Boolean = { _, _ -> false },
    private val onPick: (Int) -> Unit,
) : RecyclerView.Adapter<PlayerChannelAdapter.Holder>() {

    private var all: List<Channel> = emptyList()
    private var searchKeys: List<String> = emptyList()
    // Global indices into `all`, in display order; row r shows `all[shown[r]]`.
    private var shown: List<Int> = emptyList()
    private var query = ""
    var currentIndex: Int = -1
        private set

    fun submit(list: List<Channel>, current: Int, newQuery: String) {
        // Search keys are rebuilt only when a different list object arrives; changing the same
        // list in place keeps the old keys.
        if (list !== all) {
            all = list
            searchKeys = list.map { ListSearch.normalize(it.name) }
        }
        currentIndex = current
        query = newQuery
        shown = PlayerLogic.filterPreNormalized(searchKeys, query)
        notifyDataSetChanged()
    }

    fun filter(newQuery: String) {
        // An unchanged query skips refiltering and the full rebind.
        if (newQuery == query) return
        query = newQuery
        shown = PlayerLogic.filterPreNormalized(searchKeys, query)
        notifyDataSetChanged()
    }

    fun setCurrent(index: Int) {
        // Full rebind because the previous highlighted row is not tracked.
        if (index == currentIndex) return
        currentIndex = index
        notifyDataSetChanged()
    }

    /**
     * Redraws only the shown rows (respects the filter) of the channel with [url].
     */
    fun refreshChannel(url: String) {
        shown.forEachIndexed { i, globalIdx ->
            val c = all.getOrNull(globalIdx) ?: return@forEachIndexed
            // Notifies the row position, not the global index; one URL can match several rows.
            if (c.url == url) notifyItemChanged(i)
        }
    }

    /** (Global) index for a shown row; -1 if out of range. */
    fun indexAt(row: Int): Int = shown.getOrNull(row) ?: -1

    /** Channel at the shown row (respects the filter). */
    fun channelAt(row: Int): Channel? = shown.getOrNull(row)?.let { all.getOrNull(it) }

    /** Shown row for a channel by global index; -1 if not in the list. */
    fun positionOf(index: Int): Int = shown.indexOf(index)

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.player_channel_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val global = shown[position]
        val channel = all[global]
        // Numbers follow the global index, so filtered rows keep their place: global 4 shows "5"
        // in any filter.
        holder.number.text = (global + 1).toString()
        holder.name.text = nameOf(channel)

        // Secondary line: the programme on air if available, otherwise the cleaned
        // category; hidden if both are missing.
        val now = nowLine(channel)
        val group = channel.group
        when {
            now != null -> {
                holder.now.text = now
                holder.now.setTextColor(holder.now.context.getColor(R.color.accent))
                holder.now.visibility = View.VISIBLE
            }
            !group.isNullOrBlank() -> {
                // Falls back to the raw group when no category name is derived.
                holder.now.text = DisplayName.category(group) ?: group
                holder.now.setTextColor(holder.now.context.getColor(R.color.textSecondary))
                holder.now.visibility = View.VISIBLE
            }
            else -> holder.now.visibility = View.GONE
        }
        // Runs on every bind, so the same channel can be reported many times.
        onVisible(channel)

        val logo = channel.logo
        if (logo.isNullOrBlank()) {
            // Resetting the image keeps a recycled row from showing the previous channel's logo.
            holder.logo.dispose()
            holder.logo.setImageResource(R.drawable.ic_tv_placeholder)
        } else {
            holder.logo.load(logo) {
                placeholder(R.drawable.ic_tv_placeholder)
                error(R.drawable.ic_tv_placeholder)
            }
        }

        // Set on every bind so recycled rows lose a stale highlight.
        holder.itemView.isActivated = global == currentIndex

        bindStar(holder.fav, isFavorite(channel))
        holder.fav.setOnClickListener { v ->
            val nowFav = onToggleFavorite(channel, v)
            // Only the star is redrawn, from the callback's returned state, with no adapter
            // notify.
            bindStar(holder.fav, nowFav)
        }

        // Passes the global index, not the row position.
        holder.itemView.setOnClickListener { onPick(global) }
    }

    private fun bindStar(star: ImageButton, fav: Boolean) {
        star.setImageResource(if (fav) R.drawable.ic_star_filled else R.drawable.ic_star_outline)
        star.alpha = if (fav) 1f else 0.6f
        star.contentDescription = star.context.getString(
            if (fav) R.string.player_star_remove else R.string.player_star_add)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.playerChannelNumber)
        val logo: ImageView = view.findViewById(R.id.playerChannelLogo)
        val name: TextView = view.findViewById(R.id.playerChannelName)
        val now: TextView = view.findViewById(R.id.playerChannelNow)
        val fav: ImageButton = view.findViewById(R.id.playerChannelFav)
    }
}
