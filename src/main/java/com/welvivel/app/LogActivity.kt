/*
 * Shows the end of the app's local log and lets the user share, save, copy, refresh or clear it,
 * all through AppLog. Saving opens a system create-document picker, and its result callback writes
 * AppLog.exportText as UTF-8 to the chosen uri. Sharing starts a chooser intent built by AppLog,
 * and copying puts the same export text on the clipboard. Share, save and copy run inside
 * runCatching, so an error shows a toast instead of crashing. Clearing asks for confirmation first
 * and then reloads the view.
 */
package com.welvivel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Toont de laatste regels van het lokale logboek, met delen, opslaan, kopiëren en wissen. */
class LogActivity : AppCompatActivity() {

    /**
     * Kiest via het CreateDocument-contract een doel en schrijft het geëxporteerde log in de
     * geopende stream.
     */
    private val saveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri == null) return@registerForActivityResult // geannuleerd
        runCatching {
            // use closes the stream after writing, even when write throws, before onFailure
            // handles the error.
            contentResolver.openOutputStream(uri)?.use { out ->
                out.write(AppLog.exportText(this).toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(this, getString(R.string.log_toast_saved), Toast.LENGTH_LONG).show()
            AppLog.i("UI", "Logboek opgeslagen als bestand")
        }.onFailure { e ->
            Toast.makeText(this, getString(R.string.log_toast_save_failed, e.message), Toast.LENGTH_LONG).show()
            AppLog.e("UI", "Logboek opslaan mislukt: ${e.message}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.shareButton).setOnClickListener { shareLog() }
        findViewById<Button>(R.id.saveButton).setOnClickListener { saveLog() }
        findViewById<Button>(R.id.copyButton).setOnClickListener { copyLog() }
        findViewById<Button>(R.id.refreshButton).setOnClickListener { refresh() }
        findViewById<Button>(R.id.clearButton).setOnClickListener { confirmClear() }

        // The log line below is written after this read, so it only shows up after the next
        // refresh.
        refresh()
        AppLog.i("UI", "Systeemlog bekeken")
    }

    private fun refresh() {
        // Reloaded only on create, on the refresh button and after clearing. New log lines do not
        // appear on their own.
        findViewById<TextView>(R.id.logView).text = AppLog.readTail(this, 400)
    }

    private fun shareLog() {
        val chooser = AppLog.shareChooserIntent(this)
        // If AppLog returns no chooser, only a short toast is shown and no activity is started.
        if (chooser == null) {
            Toast.makeText(this, getString(R.string.log_toast_export_failed), Toast.LENGTH_SHORT).show()
            return
        }
        runCatching {
            // startActivity can throw, for example when no app can handle the intent. That case
            // ends in the toast and error log below.
            startActivity(chooser)
            AppLog.i("UI", "Logboek geëxporteerd")
        }.onFailure { e ->
            Toast.makeText(this, getString(R.string.log_toast_share_failed, e.message), Toast.LENGTH_LONG).show()
            AppLog.e("UI", "Logboek delen mislukt: ${e.message}")
        }
    }

    /**
     * Opslaan als bestand: opent de systeem-bestandskiezer met een voorgestelde bestandsnaam; de
     * gebruiker kiest zelf de locatie. Zie [saveLauncher] en [AppLog.exportFileName].
     */
    private fun saveLog() {
        runCatching {
            // launch only opens the picker. Writing happens later in the saveLauncher callback, so
            // this catch covers only starting the picker.
            saveLauncher.launch(AppLog.exportFileName())
        }.onFailure { e ->
            Toast.makeText(this, getString(R.string.log_toast_save_failed, e.message), Toast.LENGTH_LONG).show()
            AppLog.e("UI", "Opslaan starten mislukt: ${e.message}")
        }
    }

    private fun copyLog() {
        runCatching {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Copies AppLog.exportText, the same text that saving writes, not the text shown in
            // the view.
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.log_clip_label), AppLog.exportText(this)))
            Toast.makeText(this, getString(R.string.log_toast_copied), Toast.LENGTH_SHORT).show()
        }.onFailure {
            // A failed copy only shows a toast; unlike share and save, it writes no log line.
            Toast.makeText(this, getString(R.string.log_toast_copy_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmClear() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.log_clear_title)
            .setMessage(R.string.log_clear_message)
            .setPositiveButton(R.string.log_clear) { _, _ ->
                AppLog.clear(this)
                // Reloads right away so the view shows the cleared log.
                refresh()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
