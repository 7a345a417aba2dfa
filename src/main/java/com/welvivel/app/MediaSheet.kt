/*
 * Builds and shows a bottom-sheet dialog with a title, an optional subtitle and one tappable row
 * per action. Each row shows the action's icon and a check mark when it is checked. Tapping a row
 * gives haptic feedback, dismisses the sheet and then runs that action. The dialog is returned so
 * the caller can keep or dismiss it.
 */
package com.welvivel.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

object MediaSheet {

    class Action(
        @DrawableRes val icon: Int,
        val label: String,
        val checked: Boolean = false,
        val run: () -> Unit
    )

    /** Toont de sheet en geeft haar terug, of null wanneer er niets te tonen valt. */
    fun show(
        activity: Activity,
        title: String,
        subtitle: String? = null,
        actions: List<Action>
    ): BottomSheetDialog? {
        /**
         * Nothing is shown for a finishing activity or an empty action list, so callers must
         * handle the null result.
         */
        if (activity.isFinishing || actions.isEmpty()) return null

        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.media_sheet, null)

        view.findViewById<TextView>(R.id.mediaSheetTitle).text = title
        view.findViewById<TextView>(R.id.mediaSheetSubtitle).apply {
            text = subtitle ?: ""
            // A null, empty or whitespace-only subtitle hides the view so it takes no space.
            visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        val rows = view.findViewById<LinearLayout>(R.id.mediaSheetRows)
        var firstRow: View? = null
        var checkedRow: View? = null
        actions.forEach { action ->
            val row = LayoutInflater.from(activity)
                .inflate(R.layout.media_sheet_row, rows, false) as TextView
            row.text = action.label
            // The icon goes at the start and the check mark at the end only when checked; 0 leaves
            // a side without a drawable.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(
                action.icon, 0, if (action.checked) R.drawable.media_ic_check else 0, 0
            )
            row.isSelected = action.checked
            row.setOnClickListener {
                Haptics.tap(it)
                sheet.dismiss()
                action.run()
            }
            rows.addView(row)
            if (firstRow == null) firstRow = row
            // Only the first checked row is kept, so with several checked actions focus goes to
            // the earliest one.
            if (action.checked && checkedRow == null) checkedRow = row
        }

        sheet.setContentView(view)
        // Volledig uitgeklapt openen en de aangevinkte rij, anders de
        // eerste rij, de focus geven.
        sheet.setOnShowListener {
            // skipCollapsed also makes a downward drag hide the sheet instead of stopping at the
            // collapsed height.
            sheet.behavior.skipCollapsed = true
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            (checkedRow ?: firstRow)?.requestFocus()
        }
        sheet.show()
        return sheet
    }
}
