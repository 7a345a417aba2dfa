package com.welvivel.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * Shared card machinery for the Home rows: a focus-scaled poster/channel card
 * (scale 1.05 / 150 ms — see [HomeFx]), an optional progress bar, and poster/logo loading.
 */
class HomeCard private constructor(val root: View) {

    val image: ImageView = root.findViewById(R.id.cardImage)
    val title: TextView = root.findViewById(R.id.cardTitle)
    val sub: TextView = root.findViewById(R.id.cardSub)
    val progress: LinearProgressIndicator = root.findViewById(R.id.cardProgress)
    val more: ImageButton = root.findViewById(R.id.cardMore)

    /**
     * The line under the title. Hidden (GONE) when there is nothing to show.
     */
    fun setSub(text: CharSequence?) {
        // Whitespace-only text hides the line too, so no empty gap is left under the title.
        if (text.isNullOrBlank()) sub.visibility = View.GONE
        else {
            sub.text = text
            sub.visibility = View.VISIBLE
        }
    }

    /** Show a 0..1 progress bar; null/0 hides it (rows without progress stay clean). */
    fun setProgress(p: Float?) {
        // Zero and negative values hide the bar as null does.
        if (p == null || p <= 0f) {
            progress.visibility = View.GONE
        } else {
            // Stored in thousandths, e.g. 0.4 → 400, and values above 1 become a full bar. Passing
            // false skips the animation, so a rebound card shows its value at once.
            progress.setProgressCompat((p.coerceIn(0f, 1f) * 1000).toInt(), false)
            progress.visibility = View.VISIBLE
        }
    }

    /** Tags the card with a stable key, used to restore focus across reloads. */
    fun setKey(key: String) {
        // Stored under an id-keyed tag so other uses of the view's plain tag are untouched.
        root.setTag(R.id.home_focus_key, key)
    }

    companion object {
        /** A portrait media card: poster with title + sub lines beneath. */
        fun poster(parent: ViewGroup, tv: Boolean): HomeCard =
            create(parent, R.layout.home_card_poster, tv)

        /** A channel card: logo tile with its name. */
        fun channel(parent: ViewGroup, tv: Boolean): HomeCard =
            create(parent, R.layout.home_card_channel, tv)

        private fun create(parent: ViewGroup, layout: Int, tv: Boolean): HomeCard {
            // The view is not attached here; the caller adds it to the row.
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            val card = HomeCard(view)
            // TV cards get their own text appearances. The size is set after the appearance so
            // that 14sp wins over the style's size.
            if (tv) {
                TextViewCompat.setTextAppearance(card.title, R.style.TextAppearance_MPTV_TitleSmall)
                TextViewCompat.setTextAppearance(card.sub, R.style.TextAppearance_MPTV_BodySmall)
                card.sub.textSize = 14f
            }
            HomeFx.card(card.root, tv)
            return card
        }

        /**
         * Load a poster with fallbacks: null/blank/failed → the placeholder.
         * Keeps CENTER_CROP for real posters, CENTER_INSIDE for the placeholder.
         */
        fun loadPoster(view: ImageView, url: String?) {
            if (url.isNullOrBlank()) {
                view.dispose()
                view.setImageResource(R.drawable.ic_tv_placeholder)
                view.scaleType = ImageView.ScaleType.CENTER_INSIDE
                return
            }
            // Set before loading so a view that last showed the placeholder (CENTER_INSIDE) crops
            // the real poster.
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            Coil.imageLoader(view.context).enqueue(
                ImageRequest.Builder(view.context)
                    .data(url)
                    .target(view)
                    .error(R.drawable.ic_tv_placeholder)
                    .listener(object : ImageRequest.Listener {
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            // The error drawable is the placeholder, which would otherwise be
                            // cropped.
                            view.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }
                    })
                    .build()
            )
        }

        /** Channel logos keep their own fit, with the placeholder while loading and on failure. */
        fun loadLogo(view: ImageView, url: String?) {
            // The scale type is left to the layout, unlike posters.
            if (url.isNullOrBlank()) {
                view.dispose()
                view.setImageResource(R.drawable.ic_tv_placeholder)
                return
            }
            Coil.imageLoader(view.context).enqueue(
                ImageRequest.Builder(view.context)
                    .data(url)
                    .target(view)
                    .placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder)
                    .build()
            )
        }
    }
}
