package com.welvivel.app

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

/**
 * Phone-sized drawer for a single screen: the [pane] is moved into an overlay on top of
 * the Activity's content view, slid in over a scrim and toggled by the header [toggle].
 * Picking an entry closes it via [onChosen].
 *
 * At non-compact breakpoints the pane stays in place, the toggle is hidden and
 * [setOpen] does nothing.
 *
 * - [save]/[restore] keep the open flag across configuration changes.
 * - [onToggle] runs after every open-state change, so the caller can re-sync
 *   dependent state.
 */
class CompactSidebar(
    private val activity: Activity,
    private val pane: View,
    private val toggle: ImageButton?,
) {
    /** Fired after open-state changes, to let the caller re-sync dependent state. */
    var onToggle: (() -> Unit)? = null

    /** True only in the compact (phone) width range; false at TV+ breakpoints. */
    val compact: Boolean = ListGrid.compactSidebar(
        activity.resources.configuration.smallestScreenWidthDp,
        activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
    )

    private var open = false
    private var scrim: View? = null
    private var overlay: FrameLayout? = null
    /**
     * Starts enabled but sits in the dispatcher only while the drawer is open, so Back closes the
     * drawer first and otherwise reaches the Activity.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = setOpen(false)
    }

    /** Whether the drawer is currently on-canvas -- always false when not [compact]. */
    val isOpen: Boolean get() = compact && open

    init {
        if (compact) {
            installOverlay()
            // No overlay could be installed: start hidden; setOpen then falls back
            // to plain show/hide of the pane.
            if (overlay == null) pane.isVisible = false
            toggle?.isVisible = true
            toggle?.setOnClickListener {
                Haptics.tap(it)
                setOpen(!open)
            }
        } else {
            pane.isVisible = true
            toggle?.isVisible = false
        }
    }

    /**
     * Reparents [pane] into a scrim+sheet overlay appended to the Activity's
     * content view. [pane] is only removed from its original parent once both
     * the content view and that parent are known to exist.
     */
    private fun installOverlay() {
        // Both lookups happen before removeView, so an early return leaves the pane attached where
        // it was.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val paneParent = pane.parent as? ViewGroup ?: return
        paneParent.removeView(pane)
        val dp = activity.resources.displayMetrics.density
        overlay = FrameLayout(activity).apply {
            // Hidden until setOpen(true); its child pane is shown so that only the overlay's
            // visibility decides what appears.
            isVisible = false
            elevation = 16f * dp
            val scrimView = View(activity).apply {
                setBackgroundColor(ContextCompat.getColor(activity, R.color.scrim))
                // Clickable so taps on the dimmed area close the drawer instead of reaching views
                // underneath; not focusable, so D-pad focus skips it.
                isClickable = true
                isFocusable = false
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setOnClickListener { setOpen(false) }
            }
            scrim = scrimView
            addView(scrimView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            pane.isVisible = true
            pane.isClickable = true // don't let scrim taps bleed through to it
            addView(pane, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START))
            content.addView(this, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun setOpen(v: Boolean) {
        if (!compact) return
        val overlay = overlay
        // Fallback path tracks state by the pane's own visibility, so repeated calls with the same
        // value change nothing and fire no onToggle.
        if (overlay == null) {
            // Overlay failed to install -- degrade safely to plain show/hide
            // rather than refusing to ever open the rail.
            val visibility = if (v) View.VISIBLE else View.GONE
            if (pane.visibility != visibility) {
                pane.visibility = visibility
                open = v
                onToggle?.invoke()
            }
            return
        }
        // Repeated calls with the current state skip the animation and onToggle.
        if (open == v) return
        open = v
        val rtl = pane.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Before first layout the width is 0, such as on a restore, so 160dp is used instead, e.g.
        // 320 px at density 2.0.
        val width = pane.width.takeIf { it > 0 } ?: (160 * activity.resources.displayMetrics.density).toInt()
        // Off-canvas lies past the start edge: left in LTR, right in RTL.
        val offX = if (rtl) width.toFloat() else -width.toFloat()
        // Cancelling lets a reversal continue from the pane's current position rather than
        // finishing the old slide.
        pane.animate().cancel()
        scrim?.animate()?.cancel()
        if (v) {
            overlay.isVisible = true
            scrim?.alpha = 0f
            scrim?.animate()?.alpha(1f)?.setDuration(250)?.start()
            // Placed off-canvas before sliding in, so the open always animates from the edge.
            pane.translationX = offX
            pane.animate().translationX(0f).setDuration(250)
                .setInterpolator(DecelerateInterpolator(1.5f)).start()
            (activity as? ComponentActivity)?.let {
                // Register at most once.
                backCallback.remove()
                it.onBackPressedDispatcher.addCallback(backCallback)
            }
        } else {
            // Closing runs 150 ms against 250 ms for opening.
            scrim?.animate()?.alpha(0f)?.setDuration(150)?.start()
            pane.animate().translationX(offX).setDuration(150).withEndAction {
                // A quick close-then-reopen can flip `open` back on before this
                // hide-on-end callback fires -- don't hide something that's
                // actually open again in the meantime.
                if (!open) overlay.isVisible = false
            }.start()
            backCallback.remove()
        }
        // Runs only after a real state change, because both paths return early on no change.
        onToggle?.invoke()
    }

    /** Closes the drawer after an entry has been picked. */
    fun onChosen() = setOpen(false)

    /**
     * Stores isOpen, so a non-compact layout always saves false.
     */
    fun save(out: Bundle) = out.putBoolean(STATE_OPEN, isOpen)

    fun restore(state: Bundle) {
        // Only an open state needs replaying; a closed drawer is already the state init sets up.
        if (state.getBoolean(STATE_OPEN, false)) setOpen(true)
    }

    private companion object {
        const val STATE_OPEN = "sidebar_open"
    }
}
