package com.welvivel.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

object PolishUi {

  /**
   * Caps the first child of [scroll] at [maxDp] wide and centres it; when the container is not
   * wider than that, the child fills it.
   */
  fun capWidth(scroll: ViewGroup?, maxDp: Int) {
    val child = scroll?.getChildAt(0) ?: return
    // dp to px, truncated: 600 dp at density 2.0 gives 1200 px.
    val maxPx = (maxDp * scroll.resources.displayMetrics.density).toInt()
    scroll.addOnLayoutChangeListener { v, left, _, right, _, _, _, _, _ ->
      val avail = right - left - v.paddingLeft - v.paddingRight
      // Children with other layout params are left alone.
      val lp = child.layoutParams as? FrameLayout.LayoutParams ?: return@addOnLayoutChangeListener
      val want = if (avail <= maxPx) ViewGroup.LayoutParams.MATCH_PARENT else maxPx
      // Params are reposted only when the width changes, so repeated layout passes do not keep
      // posting.
      if (lp.width != want) {
        lp.width = want
        lp.gravity = Gravity.CENTER_HORIZONTAL
        // Applying layout params inside a layout pass is deferred to the next frame.
        v.post { child.layoutParams = lp }
      }
    }
  }

  /** Whether [v] is shown and can take focus. */
  fun usable(v: View?): Boolean = v != null && v.isShown && v.isFocusable
}
