/*
 * Writes timestamped level/tag lines to one log file in app storage, and reads, exports, shares
 * and clears that file. init stores the application Context that every write needs, logs the
 * previous session's life sign and then sets a new one. Every file access goes through one lock,
 * and failures are swallowed, so logging never throws. Export joins systemInfo with the full log,
 * writes the result to a cache file and wraps it in a FileProvider share chooser. sanitizeUrl and
 * hostOf keep credentials out of log lines.
 */
package com.welvivel.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Het eigen logboek van de app: één tekstbestand in `filesDir/logs/`, regel per regel
 * `dd-MM HH:mm:ss.SSS <niveau>/<Tag> bericht`. [LogActivity] toont het, de stream-diagnose
 * filtert erop ("/Player " enz.). Voor [init] gaan regels verloren.
 */
object AppLog {

    private const val DIR = "logs"
    private const val FILE = "app.log"
    private const val EXPORT_DIR = "exports"

    /** One lock guards append, read and clear, so a reader never sees half a line. */
    private val lock = Any()

    /**
     * Set once by init and read by writes from any thread.
     */
    @Volatile
    private var appContext: Context? = null

    /** Korte id van deze start; gaat mee in het levensteken. */
    private val sessionId: String = UUID.randomUUID().toString().take(8)

    // Only used under [lock].
    private val lineTime = SimpleDateFormat("dd-MM HH:mm:ss.SSS", Locale.ROOT)

    /** Xtream path credentials: /live|movie|series/<user>/<pass>/. */
    private val PATH_CREDS = Regex("(/(?:live|movie|series)/)[^/\\s]+/[^/\\s]+/")

    /** Query credentials: username=… and password=…. */
    private val QUERY_CREDS = Regex("((?:username|password)=)[^&\\s\"]+", RegexOption.IGNORE_CASE)

    /**
     * The path comes from the filesDir of whatever Context is passed, so reads with an Activity
     * and writes with the stored application Context reach the same file.
     */
    private fun file(context: Context): File = File(File(context.filesDir, DIR), FILE)

    /** Als eerste aanroepen in Application.onCreate: meldt het vorige levensteken en zet een nieuw. */
    fun init(context: Context) {
        // The application Context is stored rather than the caller's, so no Activity is held; the
        // fallback covers a null applicationContext.
        val app = context.applicationContext ?: context
        appContext = app
        // One timestamp serves both the description of the previous session and the new life sign,
        // so the two agree.
        val now = System.currentTimeMillis()
        // Logged right after appContext is set, so this is the session's first line.
        i("App", "Gestart (sessie $sessionId)")
        // The previous session is reported only when read returns a time and session pair; with
        // null nothing is logged.
        LifeSign.read(app)?.let { (ms, sessie) ->
            i("App", "Vorige sessie: " + LifeSign.beschrijving(ms, sessie, now))
        }
        // The life sign is overwritten only after it has been read; doing it earlier would lose
        // the previous session.
        LifeSign.touch(app, sessionId, now)
    }

    /** Werkt het levensteken van deze sessie bij. */
    fun touchLevensteken(context: Context) {
        LifeSign.touch(context, sessionId)
    }

    /**
     * i, w and e differ only in the level letter, which filters match in forms such as "I/Tag".
     */
    fun i(tag: String, msg: String) = write("I", tag, msg)

    fun w(tag: String, msg: String) = write("W", tag, msg)

    fun e(tag: String, msg: String) = write("E", tag, msg)

    private fun write(level: String, tag: String, msg: String) {
        val ctx = appContext ?: return
        try {
            // The lock spans mkdirs, formatting and append, so lines from different threads never
            // interleave and only one thread uses lineTime at a time.
            synchronized(lock) {
                val f = file(ctx)
                // Runs on every write, so the first line, or any line after the folder has been
                // removed, still has somewhere to go.
                f.parentFile?.mkdirs()
                f.appendText("${lineTime.format(Date())} $level/$tag $msg\n")
            }
        } catch (_: Throwable) {
            // A log line that cannot be written is no reason to crash.
        }
    }

    /** Maskeert inloggegevens in een URL of in een hele logregel. */
    fun sanitizeUrl(url: String): String =
        QUERY_CREDS.replace(PATH_CREDS.replace(url, "$1***/***/"), "$1***")

    /** Alleen de host (met poort) van [url], voor logregels; "?" als die er niet uit te halen is. */
    fun hostOf(url: String): String = try {
        // Strings that fail to parse, such as one containing a space, end in the catch and give
        // "?".
        val uri = URI(url)
        val host = uri.host
        when {
            // A string without a scheme, such as "host/path", parses but has no host.
            host == null -> "?"
            uri.port >= 0 -> "$host:${uri.port}"
            else -> host
        }
    } catch (_: Throwable) {
        "?"
    }

    /** De laatste [lines] regels van het logboek. */
    fun readTail(context: Context, lines: Int): String = try {
        synchronized(lock) {
            val tail = ArrayDeque<String>(lines)
            val f = file(context)
            // Without a file the result is an empty string.
            if (f.exists()) f.forEachLine { line ->
                if (tail.size >= lines) tail.removeFirst()
                tail.addLast(line)
            }
            tail.joinToString("\n")
        }
    } catch (_: Throwable) {
        ""
    }

    /** Systeeminfo plus het hele logboek: wat delen, opslaan en kopiëren gebruiken. */
    fun exportText(context: Context): String {
        // Unlike readTail, this reads the whole file at once.
        val log = try {
            synchronized(lock) { file(context).let { if (it.exists()) it.readText() else "" } }
        } catch (_: Throwable) {
            ""
        }
        // A blank line separates header and log; a failed read still returns the header.
        return systemInfo(context) + "\n\n" + log
    }

    /** Voorgestelde bestandsnaam voor "opslaan als". */
    fun exportFileName(): String = "welvivel-log-${exportStamp()}.txt"

    /** Tijdstempel voor bestandsnamen, bv. 20240131-142501. */
    fun exportStamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())

    /** Schrijft [text] naar een deelbaar bestand in de cache; null als dat mislukt. */
    fun writeExportFile(context: Context, name: String, text: String): File? = try {
        // Exports go to cacheDir/exports, and the FileProvider has to expose that folder for
        // shareFileIntent to build a URI.
        val dir = File(context.cacheDir, EXPORT_DIR)
        dir.mkdirs()
        // The same name overwrites an earlier export; exportFileName's stamp has one-second
        // precision.
        File(dir, name).apply { writeText(text) }
    } catch (_: Throwable) {
        null
    }

    /** Een deelkeuze voor [file] via de FileProvider; null als dat mislukt. */
    fun shareFileIntent(
        context: Context,
        file: File,
        subject: String,
        text: String,
        chooserTitle: String,
    ): Intent? = try {
        // The authority is packageName + ".fileprovider". It has to match the provider declared in
        // the manifest, otherwise getUriForFile throws and null is returned.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            // The ClipData carries the read grant through the chooser to the chosen app.
            clipData = ClipData.newRawUri(subject, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The read grant is set on the chooser as well as on the send intent, so the app the user
        // picks can open the file.
        Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (_: Throwable) {
        null
    }

    /** Exporteert het logboek naar een bestand en geeft de deelkeuze; null als dat mislukt. */
    fun shareChooserIntent(context: Context): Intent? {
        // If the file cannot be written, the result is null before any Intent is built.
        val file = writeExportFile(context, exportFileName(), exportText(context)) ?: return null
        return shareFileIntent(
            context, file,
            context.getString(R.string.applog_share_subject),
            context.getString(R.string.applog_share_text, Build.MANUFACTURER, Build.MODEL),
            context.getString(R.string.applog_share_chooser),
        )
    }

    /** Wist het logboek. */
    fun clear(context: Context) {
        try {
            // Only the file is deleted; the next write creates it again.
            synchronized(lock) { file(context).let { if (it.exists()) it.delete() } }
        } catch (_: Throwable) {
        }
    }

    /** Kop voor rapporten: app-versie, Android, apparaat, tv, sessie en tijdstip. */
    fun systemInfo(context: Context): String {
        // getPackageInfo can throw, in which case the version reads "?".
        val version = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
        } catch (_: Throwable) {
            "?"
        }
        // Every line except the last ends with appendLine, so exportText's blank-line separator
        // follows the time line directly.
        return buildString {
            appendLine("WelviVel $version")
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Apparaat: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Tv: ${if (TvMode.isTv(context)) "ja" else "nee"}")
            appendLine("Sessie: $sessionId")
            append("Tijdstip: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())}")
        }
    }
}
