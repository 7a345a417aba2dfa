package com.welvivel.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Remaining lock time is rounded up to whole seconds: 1 ms shows 1 s, 1001 ms shows 2 s. While
 * locked, this reposts itself every second; after that it re-enables the OK button and the field.
 */
class SettingsAskPinCountdown(private val settings: SettingsActivity, private val dialog: AlertDialog, private val error: TextView, private val pinField: EditText) : Runnable { override fun run() { val rem = ParentalPin.throttle(settings.getPrefs()).remainingMs(System.currentTimeMillis()); val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE); if (rem > 0) { val s = ((rem + 999) / 1000).toInt()
        settings.showPinError(error, settings.resources.getQuantityString(R.plurals.settings_pin_locked, s, s))
        ok?.isEnabled = false; pinField.isEnabled = false; settings.pinHandler.postDelayed(this, 1000)
    } else { error.visibility = View.GONE; ok?.isEnabled = true; pinField.isEnabled = true; pinField.requestFocus() } } }
