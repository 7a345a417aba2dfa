/*
 * Shows the saved stream reports and stream-related log lines, and lets the user copy, share or
 * clear them. refresh builds the on-screen text from the report blocks, newest first, followed by
 * the matching log lines. exportTekst builds a fuller text with system info, the raw report
 * history and more log lines, and both share and copy send that text out. Clearing asks for
 * confirmation first, then calls refresh to redraw the view.
 */
package com.welvivel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Stream-diagnose: toont de opgeslagen stabiliteitsrapporten ([StreamHistory]) plus de
 * stream-gerelateerde logregels, en laat ze kopiëren of delen.
 */
class StreamDiagnosticsActivity : AppCompatActivity() {

    // Regels die bij streams horen (Player/Stream/Cast/Hang).
    // Let op de spatie: matcht "/Player " maar NIET /PlayerActivity.
    private val relevanteRegel = Regex("/(Stream|Player|Cast|Hang) ")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream_diag)
        findViewById<Button>(R.id.diagBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.diagShare).setOnClickListener { share() }
        findViewById<Button>(R.id.diagCopy).setOnClickListener { copy() }
        findViewById<Button>(R.id.diagRefresh).setOnClickListener { refresh() }
        findViewById<Button>(R.id.diagClear).setOnClickListener { confirmClear() }
        // Fills the view once all buttons are wired, so the screen is never empty on open.
        refresh()
        AppLog.i("UI", "Stream-diagnose bekeken")
    }

    private fun refresh() {
        // blokken starts a new block at each line beginning with "=====" that contains "#".
        // StreamHistory.append adds to the end of the file, so reversing the blocks puts the
        // newest session on top.
        val sessions = StreamHistory.blokken(StreamHistory.read(this))
            .asReversed() // nieuwste eerst
        val sessieTekst = if (sessions.isEmpty()) getString(R.string.stream_diag_empty)
        else sessions.joinToString("\n\n")
        // When no tail line matches the filter, the placeholder string is shown instead of an
        // empty section.
        val regels = logRegels(200).ifBlank { getString(R.string.stream_diag_no_lines) }
        findViewById<TextView>(R.id.diagView).text = buildString {
            append(getString(R.string.stream_diag_sessions)).append("\n\n").append(sessieTekst)
            append("\n\n").append(getString(R.string.stream_diag_lines)).append("\n\n").append(regels)
        }
    }

    /** De laatste [max] stream-gerelateerde logregels (uit de log-staart). */
    private fun logRegels(max: Int): String {
        // Only the last 800 log lines are searched, so fewer than max lines can come back. For
        // example, 120 matches in the tail yield 120 lines even when max is 200.
        val staart = AppLog.readTail(this, 800).lines()
        // takeLast keeps the most recent matches. With 350 matches and max 200, the first 150 are
        // dropped.
        return staart.filter { relevanteRegel.containsMatchIn(it) }.takeLast(max).joinToString("\n")
    }

    private fun exportTekst(): String = buildString {
        appendLine(AppLog.systemInfo(this@StreamDiagnosticsActivity))
        appendLine(getString(R.string.stream_diag_export_marker))
        appendLine()
        // Exports the history as stored, oldest first, rather than split and reversed like the
        // screen.
        appendLine(
            StreamHistory.read(this@StreamDiagnosticsActivity)
                .ifBlank { getString(R.string.stream_diag_empty) }
        )
        appendLine(getString(R.string.stream_diag_lines))
        appendLine()
        // Allows up to 500 lines instead of the screen's 200, but still only matches from the same
        // 800-line tail.
        appendLine(logRegels(500).ifBlank { getString(R.string.stream_diag_no_lines) })
    }

    private fun share() {
        val file = AppLog.writeExportFile(this, "welvivel-stream-${AppLog.exportStamp()}.txt", exportTekst())
        // A null file means the export could not be written, so sharing stops here with a toast.
        if (file == null) {
            Toast.makeText(this, getString(R.string.log_toast_export_failed), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = AppLog.shareFileIntent(
            this, file,
            getString(R.string.stream_diag_share_subject),
            getString(R.string.stream_diag_share_text, Build.MANUFACTURER, Build.MODEL),
            getString(R.string.stream_diag_share_chooser),
        )
        if (intent == null) {
            Toast.makeText(this, getString(R.string.log_toast_export_failed), Toast.LENGTH_SHORT).show()
            return
        }
        // startActivity can throw when no app accepts the intent; the exception message is shown
        // and logged.
        try {
            startActivity(intent)
            AppLog.i("UI", "Stream-diagnose gedeeld")
        } catch (t: Throwable) {
            Toast.makeText(this, getString(R.string.log_toast_share_failed, t.message), Toast.LENGTH_LONG).show()
            AppLog.e("UI", "Stream-diagnose delen mislukt: ${t.message}")
        }
    }

    private fun copy() {
        // The success toast sits inside runCatching, so it only appears if the clipboard call did
        // not throw.
        runCatching {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.stream_diag_clip_label), exportTekst()))
            Toast.makeText(this, getString(R.string.log_toast_copied), Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, getString(R.string.log_toast_copy_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmClear() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.stream_diag_clear_title)
            .setMessage(R.string.stream_diag_clear_message)
            .setPositiveButton(R.string.log_clear) { _, _ ->
                StreamHistory.clear(this)
                AppLog.i("UI", "Stream-rapporten gewist")
                // Redraws the view so the empty-report placeholder replaces the deleted reports.
                refresh()
            }.setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
