package com.welvivel.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import androidx.palette.graphics.Palette

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * Gedeelde detail-UI: top-bar-fade, poster en backdrop laden, Palette-tint,
 * info-chips, uitklapbare plot en trailer.
 */
object MediaDetailUi {

    /* --- top-bar-fade op scrollpositie --- */
    /**
     * Laat achtergrond en elevatie van [bar] meegaan met [scroll]: bij scrollpositie 0
     * doorzichtig, na 120dp (bijna) solide en met 4dp elevatie.
     */
    fun fadeTopBar(scroll: NestedScrollView, bar: View) {
        val solid = ContextCompat.getColor(bar.context, R.color.bg)
        val fadeRange = 120f * bar.resources.displayMetrics.density
        fun applyAt(scrollY: Int) {
            val f = (scrollY / fadeRange).coerceIn(0f, 1f)
            // Alpha tops out at 245 of 255, so the bar never becomes fully opaque. Example: at
            // density 2, fadeRange is 240px, and scrollY 120 gives f 0.5 and alpha 122.
            bar.setBackgroundColor(ColorUtils.setAlphaComponent(solid, (f * 245).toInt()))
            // Elevation switches on only once the fade is complete, never in between.
            bar.elevation = if (f >= 1f) 4f * bar.resources.displayMetrics.density else 0f
        }
        // Applies the state for the current position right away, since no scroll event fires for
        // it.
        applyAt(scroll.scrollY)
        // This replaces any scroll listener already set on this view.
        scroll.setOnScrollChangeListener { _: NestedScrollView, _, scrollY, _, _ -> applyAt(scrollY) }
    }

    /* --- poster + backdrop + Palette --- */

    /**
     * Laadt de poster in [poster] en kleurt bij succes [tint] met de Palette-kleur.
     * Zonder [url] of bij een fout wordt de foutafbeelding getoond.
     * @param hasBackdrop false zolang er geen echte backdrop is; dan wordt de poster
     *   gedempt en geblurd als achtergrond gebruikt.
     */
    fun loadPoster(
        poster: ImageView,
        url: String?,
        backdrop: ImageView,
        tint: View,
        hasBackdrop: () -> Boolean,
        onDone: () -> Unit,
    ) {
        // A blank URL still calls onDone, just like the error and success paths.
        if (url.isNullOrBlank()) {
            poster.setImageResource(R.drawable.media_poster_error)
            onDone()
            return
        }
        Coil.imageLoader(poster.context).enqueue(
            ImageRequest.Builder(poster.context).data(url).target(poster)
                .allowHardware(false) // nodig voor Palette-uitlezing
                .error(R.drawable.media_poster_error)
                .listener(
                    onError = { _, _ -> onDone() },
                    onSuccess = { _, result ->
                        applyPalette(result.drawable, tint)
                        if (!hasBackdrop()) showPosterAsBackdrop(backdrop, url)
                        onDone()
                    },
                )
                .build(),
        )
    }

    /**
     * Laadt een echte backdrop in [backdrop]; na succes volledig zichtbaar.
     */
    fun loadBackdrop(backdrop: ImageView, url: String) {
        // Een eerder gezette blur van de poster-fallback eerst verwijderen.
        clearBlur(backdrop)
        // On error the backdrop keeps its current alpha and image.
        Coil.imageLoader(backdrop.context).enqueue(
            ImageRequest.Builder(backdrop.context).data(url).target(backdrop)
                .listener(
                    onSuccess = { _, _ -> backdrop.alpha = 1f },
                    onError = { _, _ -> },
                )
                .build(),
        )
    }

    /**
     * Toont de poster gedempt (55 %) en geblurd (vanaf API 31) als achtergrond,
     * alleen zolang [backdrop] nog geen beeld heeft.
     */
    private fun showPosterAsBackdrop(backdrop: ImageView, posterUrl: String?) {
        // Both checks matter: hasBackdrop is asked when the poster succeeds, and a backdrop that
        // already has an image is never overwritten.
        if (backdrop.drawable != null) return // er is al een beeld
        backdrop.alpha = 0.55f
        if (Build.VERSION.SDK_INT >= 31) {
            backdrop.setRenderEffect(
                RenderEffect.createBlurEffect(48f, 48f, Shader.TileMode.CLAMP),
            )
        }
        Coil.imageLoader(backdrop.context).enqueue(
            ImageRequest.Builder(backdrop.context).data(posterUrl).target(backdrop).build(),
        )
    }

    /** Verwijdert een eventuele blur van de backdrop (vanaf API 31). */
    private fun clearBlur(backdrop: ImageView) {
        if (Build.VERSION.SDK_INT >= 31) backdrop.setRenderEffect(null)
    }

    /**
     * Neemt de donker-gedempte (anders donker-levendige) Palette-kleur van de poster,
     * verdonkert die en zet hem als achtergrond van [tint], die naar 0.6 alpha invloeit.
     */
    private fun applyPalette(drawable: Drawable?, tint: View) {
        // Only bitmap drawables can be read by Palette; other drawables leave the tint unchanged.
        val bmp = (drawable as? BitmapDrawable)?.bitmap ?: return
        runCatching {
            Palette.from(bmp).maximumColorCount(12).generate { palette ->
                val color = palette?.getDarkMutedColor(0)?.takeIf { it != 0 }
                    ?: palette?.getDarkVibrantColor(0)?.takeIf { it != 0 }
                    ?: return@generate
                // Mixes the color 35% towards opaque black.
                tint.setBackgroundColor(ColorUtils.blendARGB(color, 0xFF000000.toInt(), 0.35f))
                tint.animate().alpha(0.6f).setDuration(250).start()
            }
        }
    }

    /* --- genre/jaar/duur-chips --- */

    /**
     * Vult [group] met statische labelchips; zonder labels wordt de groep verborgen.
     */
    fun fillChips(group: ChipGroup, labels: List<String>) {
        // Clearing first keeps repeated calls from adding more chips.
        group.removeAllViews()
        // Chips zijn statische labels zonder klikgedrag -- buiten de focusvolgorde houden.
        group.isFocusable = false
        group.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val inflater = LayoutInflater.from(group.context)
        labels.forEach { label ->
            val chip = inflater.inflate(R.layout.media_info_chip, group, false) as Chip
            chip.text = label
            chip.isFocusable = false
            group.addView(chip)
        }
        // An empty list hides the whole group.
        group.visibility = if (labels.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Bouwt de chiplabels: jaar, duur (alleen als > 0), rating en maximaal twee genres.
     */
    fun metaChips(
        activity: Activity,
        year: Int?,
        minutes: Int?,
        rating: Double?,
        genre: String?,
    ): List<String> = buildList {
        year?.let { add(it.toString()) }
        // A duration of zero or less is left out.
        minutes?.takeIf { it > 0 }?.let { add(ListUi.duration(activity, it)) }
        rating?.let { add(activity.getString(R.string.list_meta_rating, VodMeta.formatRating(it))) }
        // Example: "Drama / Comedy|Action" gives Drama and Comedy; empty pieces between separators
        // are dropped.
        genre?.split(',', '/', '|')?.map { g -> g.trim() }?.filter { g -> g.isNotEmpty() }
            ?.take(2)?.forEach { add(it) }
    }

    /**
     * Splitst [cast] op komma's en geeft maximaal [max] unieke, niet-lege namen.
     */
    fun castNames(cast: String?, max: Int = 8): List<String> = cast
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.distinct()
        ?.take(max)
        .orEmpty()

    /* --- plot uitvouwen --- */

    /**
     * Toont [plot] beperkt tot [collapsedLines] regels; is de tekst langer, dan
     * verschijnt [toggle], waarmee de plot in- en uitgeklapt wordt.
     */
    fun setupPlot(plot: TextView, toggle: MaterialButton, text: String, collapsedLines: Int) {
        plot.text = text
        plot.maxLines = collapsedLines
        toggle.visibility = View.GONE
        toggle.setText(R.string.media_plot_more)
        // The layout only exists after measuring, so the line check waits for the next frame; if
        // the layout is still null, the toggle stays hidden.
        plot.post {
            val layout = plot.layout ?: return@post
            val lines = layout.lineCount
            // && binds tighter than ||, so the toggle shows when the last visible line is
            // ellipsized, or when the text simply has more lines than collapsedLines.
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0 || lines > collapsedLines) {
                toggle.visibility = View.VISIBLE
            }
        }
        toggle.setOnClickListener {
            // The state is read back from maxLines: Int.MAX_VALUE counts as expanded, and
            // collapsedLines counts as collapsed.
            val expanded = plot.maxLines > collapsedLines
            plot.maxLines = if (expanded) collapsedLines else Int.MAX_VALUE
            toggle.setText(if (expanded) R.string.media_plot_more else R.string.media_plot_less)
            Haptics.tap(it)
        }
    }

    /* --- trailer --- */

    /** Of de trailerknop getoond kan worden. Mobiel: zodra er een URL is. TV: alleen als een app de URL kan openen. */
    fun canShowTrailer(activity: Activity, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        if (!TvMode.isTv(activity)) return true
        // If resolving throws, the button stays hidden.
        return runCatching { activity.packageManager.resolveActivity(trailerIntent(url), 0) != null }.getOrDefault(false)
    }

    /** Start de trailer in de browser/app -- zonder in-app-speler. */
    fun openTrailer(activity: Activity, url: String) {
        AppLog.i("UI", "Trailer openen")
        try {
            activity.startActivity(trailerIntent(url))
        } catch (e: ActivityNotFoundException) {
            Snack.show(activity, activity.getString(R.string.media_trailer_failed))
        } catch (e: SecurityException) {
            Snack.show(activity, activity.getString(R.string.media_trailer_failed))
        }
    }

    /**
     * NEW_TASK lets the browser or app open in its own task.
     */
    private fun trailerIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
