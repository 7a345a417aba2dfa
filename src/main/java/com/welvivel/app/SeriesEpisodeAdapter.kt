/*
 * Displays a season's episode rows in a RecyclerView. The caller swaps the whole list in with
 * submit, and every row is redrawn. Each holder turns clicks, long presses and menu-key releases
 * into callbacks carrying its current adapter position. Binding fills the episode line, the
 * optional duration and plot, and a still taken from the episode image or the row's fallback. It
 * also shows a watched badge or a progress bar.
 */
package com.welvivel.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest

class SeriesEpisodeAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongPress: (Int, View) -> Unit
) : RecyclerView.Adapter<SeriesEpisodeAdapter.Holder>() {

    /**
     * Owned copy of the caller's list, so later changes to that list show only after the next
     * submit.
     */
    private val rows = ArrayList<SeriesEpisodeRow>()

    fun submit(list: List<SeriesEpisodeRow>) {
        rows.clear()
        rows.addAll(list)
        // Redraws every row with no diffing, so even unchanged rows rebind and reload their
        // stills.
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val still: ImageView = view.findViewById(R.id.episodeStill)
        val watched: ImageView = view.findViewById(R.id.episodeWatched)
        val progress: ProgressBar = view.findViewById(R.id.episodeProgress)
        val title: TextView = view.findViewById(R.id.episodeTitle)
        val meta: TextView = view.findViewById(R.id.episodeMeta)
        val plot: TextView = view.findViewById(R.id.episodePlot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.series_episode_item, parent, false)
        val holder = Holder(view)
        view.setOnClickListener {
            // bindingAdapterPosition is -1 while the holder is unbound or being removed, so such
            // taps are dropped.
            val i = holder.bindingAdapterPosition
            if (i >= 0) onClick(i)
        }
        view.setOnLongClickListener {
            val i = holder.bindingAdapterPosition
            // Returning false leaves the long click unhandled when the row has no position.
            if (i < 0) return@setOnLongClickListener false
            Haptics.longPress(it)
            onLongPress(i, it)
            true
        }
        // The menu key acts as a long press on release
        view.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Only the release fires the callback, but the press is still consumed, so the
                // menu key never reaches other handlers.
                if (event.action == KeyEvent.ACTION_UP) {
                    val i = holder.bindingAdapterPosition
                    if (i >= 0) onLongPress(i, v)
                }
                true
            } else false
        }
        // Press animation is applied only off TV.
        if (!TvMode.isTv(parent.context)) Motion.pressable(view)
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        val episode = row.episode
        val context = holder.itemView.context

        holder.title.text = context.getString(
            R.string.media_episode_line,
            episode.episode,
            episode.title
        )

        // A null duration yields a null meta, which hides the line and keeps it out of the content
        // description.
        val meta = episode.durationMin?.let { ListUi.duration(context, it) }
        holder.meta.text = meta ?: ""
        holder.meta.visibility = if (meta == null) View.GONE else View.VISIBLE

        holder.plot.text = episode.plot ?: ""
        holder.plot.visibility =
            if (episode.plot.isNullOrBlank()) View.GONE else View.VISIBLE

        // The episode's own image wins, and the row's fallback image is used only when that is
        // null.
        val image = episode.image ?: row.fallbackImage
        if (!image.isNullOrBlank()) {
            val still = holder.still
            val loader = Coil.imageLoader(still.context)
            val request = ImageRequest.Builder(still.context)
                .data(image)
                .target(still)
                .error(R.drawable.media_still_error)
                .build()
            loader.enqueue(request)
        } else {
            // Cancelled and set explicitly so a recycled holder doesn't keep the previous row's still.
            holder.still.dispose()
            holder.still.setImageResource(R.drawable.media_still_error)
        }

        holder.watched.visibility =
            if (row.watched) View.VISIBLE else View.GONE

        val progress = row.progress
        // A watched episode shows the badge instead of a bar, and zero or missing progress shows
        // nothing.
        if (!row.watched && progress != null && progress > 0f) {
            holder.progress.visibility = View.VISIBLE
            // The fraction is clamped and scaled by 1000, so 0.25 becomes 250 and 1.4 becomes
            // 1000.
            holder.progress.progress = (progress.coerceIn(0f, 1f) * 1000).toInt()
        } else {
            holder.progress.visibility = View.GONE
        }

        // The spoken label joins the episode line and the duration, for example "title, duration";
        // the plot is left out.
        holder.itemView.contentDescription = listOfNotNull(
            holder.title.text,
            meta
        ).joinToString(", ")
    }

    override fun getItemCount(): Int = rows.size
}
