/*
 * Draws a loading placeholder of rounded bars in one of three layouts, all filled with a single
 * Paint. onSizeChanged builds the slanted gradient shader, the animator only moves a shift value
 * and invalidates, and onDraw applies that shift as a translation of the shader's local matrix
 * before drawing the shapes. Attach, detach and visibility callbacks start and stop the single
 * animator, and nothing is drawn until a size has produced the shader.
 */
package com.welvivel.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat

/**
 * Laad-skelet met een shimmer-shader over rij-, poster-rij- of rastervormen.
 * Alles op de Canvas — geen subviews.
 *
 * Animatie is [android.animation.ValueAnimator] + één [LinearGradient] waarvan de
 * shader-matrix per tick wordt verschoven ([Shader.setLocalMatrix]), zodat er
 * geen shader-object per frame alloceert. Hij draait ALLEEN terwijl de view
 * zichtbaar is (niet getoond ⇒ stop).
 */
class ListSkeletonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    enum class Style { ROWS, POSTER_ROWS, GRID }

    var style: Style = Style.ROWS
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /** Positief: gebruik dit aantal grid-kolommen; 0 of minder = afleiden uit de breedte. */
    var spanCount: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val base = ContextCompat.getColor(context, R.color.surface2)
    private val shine = ContextCompat.getColor(context, R.color.surface3)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val shaderMatrix = Matrix()
    private var shader: LinearGradient? = null
    private var shimmerWidth = 0f
    private var shift = 0f
    private var animator: ValueAnimator? = null

    init {
        // The bars carry no content, so the view and its children are hidden from accessibility
        // services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The band is 60% of the width but at least 160dp: at density 2, a 1000px view gets 600px
        // and a 300px view gets 320px.
        shimmerWidth = (w * 0.6f).coerceAtLeast(dp(160f))
        // The gradient runs base, shine, base along a slanted axis dropping a quarter of the band
        // width, and CLAMP fills everything outside the band with base, so only the moving band
        // looks lit.
        shader = LinearGradient(
            0f, 0f, shimmerWidth, shimmerWidth * 0.25f,
            intArrayOf(base, shine, base), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        paint.shader = shader
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown also checks the ancestors, so hiding a parent stops the animation too.
        if (isShown) start() else stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isShown) start()
    }

    override fun onDetachedFromWindow() {
        // Stopped before the view leaves the window so the endless animator no longer invalidates
        // a detached view.
        stop()
        super.onDetachedFromWindow()
    }

    private fun start() {
        // Guards against a second animator when attach and visibility callbacks both fire.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1300
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val progress = it.animatedValue as Float
                // Verschuif de gradient over / voorbij de view-breedte (schuine sweep).
                shift = -shimmerWidth + progress * (width + 2 * shimmerWidth)
                invalidate()
            }
            start()
        }
    }

    private fun stop() {
        animator?.cancel()
        // Cleared so the next start creates a fresh animator instead of returning on the guard.
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before the first onSizeChanged there is no shader, so nothing is drawn.
        val sh = shader ?: return
        shaderMatrix.setTranslate(shift, 0f)
        sh.setLocalMatrix(shaderMatrix)
        when (style) {
            Style.GRID -> drawGrid(canvas)
            Style.ROWS -> drawRows(canvas, dp(48f), dp(48f), dp(12f), dp(64f))
            Style.POSTER_ROWS -> drawRows(canvas, dp(48f), dp(72f), dp(8f), dp(88f))
        }
    }

    private fun drawGrid(canvas: Canvas) {
        val hp = dp(8f)
        val outerGap = dp(4f)
        val innerWidth = width - 2 * hp
        if (innerWidth <= 0f) return
        // Ingestelde kolommen gebruiken, anders afleiden uit de beschikbare breedte.
        val cols = (if (spanCount > 0) spanCount else ListGrid.spanCount((innerWidth / density).toInt()))
            .coerceAtLeast(1)
        val cellW = innerWidth / cols
        val artW = cellW - 2 * outerGap
        // Poster art keeps a 2:3 aspect; at density 1 and width 416 with four columns, cellW is
        // 100, artW 92 and artH 138.
        val artH = artW * 3f / 2f
        val titleH = dp(12f)
        val secondH = dp(10f)
        // Row height sums the art, the gaps and both text bars plus 16dp bottom spacing; rows
        // repeat until top passes the height, so the last row may be cut off.
        val rowH = outerGap + artH + dp(8f) + titleH + dp(6f) + secondH + dp(16f)
        val r = dp(12f)
        var top = dp(4f)
        while (top < height) {
            for (c in 0 until cols) {
                val left = hp + c * cellW + outerGap
                rect.set(left, top + outerGap, left + artW, top + outerGap + artH)
                canvas.drawRoundRect(rect, r, r, paint)
                var y = rect.bottom + dp(8f)
                rect.set(left, y, left + artW * 0.85f, y + titleH)
                canvas.drawRoundRect(rect, dp(4f), dp(4f), paint)
                // 18dp is the 12dp title height plus a 6dp gap to the second line.
                y += dp(18f)
                rect.set(left, y, left + artW * 0.5f, y + secondH)
                canvas.drawRoundRect(rect, dp(4f), dp(4f), paint)
            }
            top += rowH
        }
    }

    private fun drawRows(canvas: Canvas, artW: Float, artH: Float, artRadius: Float, rowH: Float) {
        val pad = dp(16f)
        val gap = dp(16f)
        val artLeft = pad
        val textLeft = artLeft + artW + gap
        val textRight = width - pad
        var top = dp(4f)
        while (top < height) {
            // Art is centred vertically: ROWS puts 48dp art in a 64dp row and POSTER_ROWS 72dp art
            // in an 88dp row, both leaving 8dp above.
            val artTop = top + (rowH - artH) / 2f
            rect.set(artLeft, artTop, artLeft + artW, artTop + artH)
            canvas.drawRoundRect(rect, artRadius, artRadius, paint)
            val cy = top + rowH / 2f
            // Text bars start 80dp from the left and end 16dp before the right edge, so views
            // narrower than 96dp draw only the art.
            if (textRight > textLeft) {
                // Titel (~70%) + tweede regel (~40%), gecentreerd op de rij.
                rect.set(textLeft, cy - dp(14f), textLeft + (textRight - textLeft) * 0.7f, cy - dp(2f))
                canvas.drawRoundRect(rect, dp(4f), dp(4f), paint)
                rect.set(textLeft, cy + dp(6f), textLeft + (textRight - textLeft) * 0.4f, cy + dp(16f))
                canvas.drawRoundRect(rect, dp(4f), dp(4f), paint)
            }
            top += rowH
        }
    }
}
