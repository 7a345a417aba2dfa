package com.welvivel.app

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

/** Tijdelijke meldingen via de Material-Snackbar. */
object Snack {
    /**
     * [above], zo zichtbaar, zorgt dat de Snackbar er direct bóven verschijnt;
     * anders valt hij terug op de standaard plek. Met [action] of [longDuration]
     * blijft hij lang staan, anders kort. [isError] kleurt hem als foutmelding.
     */
    fun show(
        anchor: View,
        text: CharSequence,
        action: CharSequence? = null,
        longDuration: Boolean = false,
        above: View? = null,
        isError: Boolean = false,
        onAction: (() -> Unit)? = null,
    ): Snackbar {
        // Duration is long when longDuration is set or an action label is given.
        val sb = Snackbar.make(
            anchor,
            text,
            when {
                longDuration -> Snackbar.LENGTH_LONG
                action != null -> Snackbar.LENGTH_LONG
                else -> Snackbar.LENGTH_SHORT
            },
        )
        // A label without a callback adds no button but still keeps the long duration.
        if (action != null && onAction != null) {
            sb.setAction(action) { onAction() }
        }
        if (isError) sb.setBackgroundTint(ContextCompat.getColor(anchor.context, R.color.snack_error)).setTextColor(Color.WHITE)
        // A hidden view is skipped, so the default position is used.
        if (above != null && above.visibility == View.VISIBLE) {
            sb.setAnchorView(above)
        }
        sb.show()
        return sb
    }

    /**
     * Anchors to the activity's content root.
     */
    fun show(
        activity: Activity,
        text: CharSequence,
        action: CharSequence? = null,
        longDuration: Boolean = false,
        above: View? = null,
        isError: Boolean = false,
        onAction: (() -> Unit)? = null,
    ): Snackbar = show(
        anchor = activity.findViewById(android.R.id.content),
        text,
        action,
        longDuration,
        above,
        isError,
        onAction,
    )
}
