/*
 * Applies edge-to-edge drawing to every activity through one lifecycle callback registered on the
 * Application, then pads each content view by the system bar, cutout and keyboard insets.
 * Activities marked DrawsBehindStatusBar get no top padding and call padTop on their own top bar.
 * That bar still sees the status bar inset because the content listener passes the insets on
 * unconsumed.
 */
package com.welvivel.app

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Schermen tekenen tot onder de systeembalken. [install] houdt de inhoud van elk scherm vrij
 * van status-, navigatiebalk en toetsenbord; schermen met [DrawsBehindStatusBar] houden
 * bovenaan niets vrij en schuiven zelf hun topbalk omlaag met [padTop].
 */
object EdgeToEdge {

    /** Het scherm tekent bovenaan onder de statusbalk (bv. een backdrop) en regelt dat zelf. */
    interface DrawsBehindStatusBar

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Runs after the activity's onCreate, so setContentView has already replaced the
                // content frame.
                if (activity.isFinishing) return
                val window = activity.window ?: return
                // With false, content lays out under the bars, which is why the padding below is
                // needed.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                @Suppress("DEPRECATION")
                window.statusBarColor = Color.TRANSPARENT
                val content = activity.findViewById<View>(android.R.id.content) ?: return
                val behind = activity is DrawsBehindStatusBar
                ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
                    val bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
                    )
                    val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                    // Bottom takes the larger of bar and keyboard: with a 48 px bar and a 700 px
                    // keyboard it is 700, not 748.
                    v.setPadding(bars.left, if (behind) 0 else bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
                    // Not consumed, so views inside (padTop) still see the status bar.
                    insets
                }
                // Requests a fresh inset pass, so the padding is applied now rather than on the
                // next system change.
                ViewCompat.requestApplyInsets(content)
            }

            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** Legt de hoogte van de statusbalk bovenop de eigen bovenpadding van [view]. */
    fun padTop(view: View) {
        // Base padding is read once and each pass sets base + top, so 16 px with a 24 px bar stays
        // 40 instead of growing on every pass.
        val base = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, base + top, v.paddingRight, v.paddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
