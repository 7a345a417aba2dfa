/*
 * Binds MediaEntry values into poster tiles or narrow rows, with the grid flag choosing the layout
 * through the view type. Items come from a complete list or are built lazily; either way they sit
 * in one cache array whose size is the item count, and entry() fills empty slots on first use.
 * onCreateViewHolder attaches the click, long-press, MENU-key and focus listeners once per view,
 * and each looks up the holder's current position when the event fires. onBindViewHolder sets the
 * text, image, badges and per-item button listeners. The TV check runs once, on the first holder
 * creation, and bind reuses its result.
 */
package com.welvivel.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import coil.Coil
import coil.dispose
import coil.request.ImageRequest

/**
 * Eén adapter voor `list_item_poster.xml` (grid) en `item_media.xml` (rijen): het view-type kiest het
 * layout. `tv` komt van [TvMode] en stuurt alleen het D-pad-gedrag van de views.
 */
class MediaListAdapter(
    private val onClick: (Int) -> Unit,               // klik op het item
    private val onPlay: ((Int) -> Unit)? = null,      // klik op het play-pijltje
    private val onFavorite: ((Int) -> Unit)? = null,  // klik op de favoriet-ster
    private val onLongPress: ((Int, View) -> Unit)? = null,
    private val onFocused: ((Int) -> Unit)? = null    // item krijgt focus
) : RecyclerView.Adapter<MediaListAdapter.Holder>() {

    /**
     * Setting the same value does nothing; a real change flips the view type of every position, so
     * all holders must be recreated with the other layout.
     */
    var grid: Boolean = false                         // true = poster-grid, anders smalle rij
        set(value) {
            if (field != value) { field = value; notifyDataSetChanged() }
        }

    /**
     * Vaste item-breedte (px); 0 = uit. Als die gezet is, wordt de hoogte WRAP_CONTENT.
     */
    var fixedItemWidthPx: Int = 0

    /**
     * make stays null until submit or submitLazy runs; cache holds one slot per item, and its size
     * is what getItemCount reports.
     */
    private var make: ((Int) -> MediaEntry)? = null
    private var cache = emptyArray<MediaEntry?>()

    /**
     * Builds each position at most once per submit: after submitLazy(3, build), binding position 2
     * twice calls build(2) only once.
     */
    private fun entry(position: Int): MediaEntry {
        val cached = cache[position]
        if (cached != null) return cached
        return make!!(position).also { cache[position] = it }
    }

    /**
     * Null until the first onCreateViewHolder resolves it; bind compares with `== true`, so null
     * counts as not TV.
     */
    private var tv: Boolean? = null
    private var recycler: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so update() can tell whether a layout pass is running.
        recycler = recyclerView
        // Geen wijzig-animaties: gewijzigde items direct opnieuw tekenen.
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Only forgets the reference when that same RecyclerView detaches.
        if (recycler === recyclerView) recycler = null
    }

    /** Volledige lijst: alle items bestaan al. */
    fun submit(list: List<MediaEntry>) {
        // Every slot is already filled, so make only reads the same list.
        cache = list.toTypedArray()
        make = { list[it] }
        notifyDataSetChanged()
    }

    /**
     * Lazy lijst: items worden pas bij het binden via [build] opgebouwd en daarna bewaard.
     */
    fun submitLazy(size: Int, build: (Int) -> MediaEntry) {
        // Every slot starts empty, and size alone sets the item count.
        cache = arrayOfNulls(size)
        make = build
        notifyDataSetChanged()
    }

    /**
     * Positions outside the range give null instead of throwing; a valid position may trigger
     * build.
     */
    fun entryAt(position: Int): MediaEntry? =
        if (position in cache.indices) entry(position) else null

    /** Eén item vervangen en opnieuw tekenen. */
    fun update(position: Int, entry: MediaEntry) {
        if (position < 0 || position >= cache.size) return
        cache[position] = entry
        val recycler = this.recycler
        // RecyclerView refuses change notifications during layout, so the notification is posted
        // to run after the pass.
        if (recycler != null && recycler.isComputingLayout) {
            recycler.post { notifyItemChanged(position) }    // mag niet midden in een layout-pass
        } else {
            notifyItemChanged(position)
        }
    }

    override fun getItemViewType(position: Int): Int = if (grid) TYPE_POSTER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Resolves the TV check once and stores it in tv for later holders and binds.
        val isTv = tv ?: TvMode.isTv(parent.context).also { tv = it }
        val layout = if (viewType == TYPE_POSTER) R.layout.list_item_poster else R.layout.item_media
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Reuses the inflated layout params, or creates new ones when there are none, then forces
        // the width and lets the height wrap.
        if (fixedItemWidthPx > 0) {
            val lp = view.layoutParams ?: RecyclerView.LayoutParams(0, 0)
            lp.width = fixedItemWidthPx
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams = lp
        }
        val holder = Holder(view)

        // The focus effect applies only to layouts that contain the poster frame.
        if (holder.poster) {
            if (isTv) {  // Op tv krijgt de fav-knop geen eigen focus of klik
                holder.fav.isFocusable = false
                holder.fav.isClickable = false
            }
            // On focus the tile scales to 1.05 and lifts by 6dp (12px at density 2) over 150 ms,
            // and drops back to 1 and 0 when focus leaves.
            view.setOnFocusChangeListener { v, hasFocus ->
                val s = if (hasFocus) FOCUS_SCALE else 1f
                v.animate().scaleX(s).scaleY(s)
                    .translationZ(if (hasFocus) 6 * v.resources.displayMetrics.density else 0f)
                    .setDuration(150).setInterpolator(DecelerateInterpolator())
                    .start()
                // A negative position means the holder is not bound to an item right now, so no
                // callback fires.
                if (hasFocus) holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onFocused?.invoke(it) }
            }
            if (!isTv) Motion.pressable(view)
        } else {
            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onFocused?.invoke(it) }
            }
        }

        // The position is read at click time, so a listener set once stays correct after items
        // move.
        view.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p >= 0) onClick(p)
        }

        // Long-press and MENU handling exist only when a long-press callback was given.
        onLongPress?.let { cb ->
            view.setOnLongClickListener {
                val p = holder.bindingAdapterPosition
                // Returning false leaves the long-press unconsumed when the holder has no
                // position.
                if (p < 0) return@setOnLongClickListener false
                Haptics.longPress(it)
                cb(p, it)
                true
            }
            // The callback fires on MENU key-up; every other key returns false and passes on.
            view.setOnKeyListener { v, keyCode, event ->   // MENU op de afstandsbediening
                if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP) {
                    holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { cb(it, v) }
                    true
                } else {
                    // MENU key-down is consumed as well, so it never reaches other handlers.
                    keyCode == KeyEvent.KEYCODE_MENU   // ACTION_DOWN niet laten doorlekken
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val e = entry(position)
        val ctx = holder.itemView.context

        // TalkBack: titel + subtitel samen voorlezen.
        holder.itemView.contentDescription = listOfNotNull(e.title, e.subtitle).joinToString(", ")

        // Clears any transition name a recycled view still carries from an earlier bind.
        holder.logo.transitionName = null

        holder.title.text = e.title
        // Zonder subtitel houden posters de ruimte vrij (INVISIBLE); rijen klappen in (GONE).
        if (e.subtitle.isNullOrBlank()) {
            holder.subtitle.visibility = if (holder.poster) View.INVISIBLE else View.GONE
            holder.subtitle.text = ""
        } else {
            holder.subtitle.visibility = View.VISIBLE
            holder.subtitle.text = e.subtitle
        }

        // Coil loads the logo straight into the view with no placeholder and shows the error
        // drawable on failure.
        if (!e.logo.isNullOrBlank()) {
            val loader = Coil.imageLoader(holder.logo.context)
            val request = ImageRequest.Builder(holder.logo.context)
                .data(e.logo)
                .target(holder.logo)
                .placeholder(null)
                .error(R.drawable.media_poster_error)
                .build()
            loader.enqueue(request)
        } else {
            // Cancels any request still tied to this view, so a late image from a previous item
            // cannot replace the error drawable.
            holder.logo.dispose()
            holder.logo.setImageResource(R.drawable.media_poster_error)
        }

        holder.watched.visibility = if (e.watched) View.VISIBLE else View.GONE

        // Hervatpunt als voortgangsbalk, alleen voor wat nog niet helemaal bekeken is.
        val p = e.progress
        // Watched items never show the bar. The fraction is clamped and scaled by 1000: 0.375
        // gives 375, and 1.4 gives 1000.
        if (!e.watched && p != null && p > 0f) {
            holder.progress.visibility = View.VISIBLE
            holder.progress.progress = (p.coerceIn(0f, 1f) * 1000).toInt()
        } else {
            holder.progress.visibility = View.GONE
        }

        // Play-pijltje alleen bij speelbare items én als er een klik-actie is (geen dood pijltje).
        val play = onPlay
        val playBtn = holder.play
        // Only layouts that contain mediaPlay have this button.
        if (playBtn != null) {
            if (e.playable && play != null) {
                playBtn.visibility = View.VISIBLE
                playBtn.contentDescription = ctx.getString(R.string.list_play_desc, e.title)
                // The listener is replaced on every bind and cleared in the other branch, so a
                // recycled view keeps no stale action.
                playBtn.setOnClickListener {
                    holder.bindingAdapterPosition.takeIf { it >= 0 }?.let(play)
                }
            } else {
                playBtn.visibility = View.GONE
                playBtn.setOnClickListener(null)
            }
        }

        // Op tv-posters is de ster alleen een aanduiding: zichtbaar bij favorieten, niet klikbaar.
        val fav = e.favorite
        val onFavorite = onFavorite
        val posterTv = holder.poster && tv == true
        // Shown only when the favorite state is known and a callback exists. On a TV poster,
        // fav=false hides the star; in a phone row, fav=false shows a clickable outline star.
        if (fav != null && onFavorite != null && (!posterTv || fav)) {
            holder.fav.visibility = View.VISIBLE
            holder.fav.setImageResource(if (fav) R.drawable.ic_star_filled else R.drawable.ic_star_outline)
            holder.fav.contentDescription = ctx.getString(
                if (fav) R.string.list_fav_remove_desc else R.string.list_fav_add_desc, e.title
            )
            // On a TV poster the star is only a marker, so any click handler left from a recycled
            // view is removed.
            if (posterTv) {
                holder.fav.setOnClickListener(null)
            } else {
                holder.fav.setOnClickListener {
                    holder.bindingAdapterPosition.takeIf { it >= 0 }?.let(onFavorite)
                }
            }
        } else {
            holder.fav.visibility = View.GONE
            holder.fav.setOnClickListener(null)
        }

        // Een gerecyclede view kan nog de focus-schaal van een vorig item hebben
        if (!holder.itemView.hasFocus()) {
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.itemView.translationZ = 0f
        }
    }

    override fun getItemCount(): Int = cache.size

    /**
     * Views are looked up once per holder. play is nullable because not every layout has it, and
     * poster records which layout was inflated.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.mediaTitle)
        val subtitle: TextView = view.findViewById(R.id.mediaSubtitle)
        val logo: ImageView = view.findViewById(R.id.mediaLogo)
        val watched: ImageView = view.findViewById(R.id.mediaWatched)
        val progress: ProgressBar = view.findViewById(R.id.mediaProgressBar)
        val play: ImageButton? = view.findViewById(R.id.mediaPlay)
        val fav: ImageButton = view.findViewById(R.id.mediaFav)
        val poster: Boolean = view.findViewById<View>(R.id.mediaPosterFrame) != null
    }

    /**
     * TYPE_ROW and TYPE_POSTER are the two view types. FOCUS_SCALE is the scale a focused poster
     * animates to.
     */
    private companion object {
        const val TYPE_ROW = 0
        const val TYPE_POSTER = 1
        const val FOCUS_SCALE = 1.05f                            // zacht tillen bij focus
    }
}
