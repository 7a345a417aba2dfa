/*
 * Runs a fixed sequence of diagnostic checks, shows one row per check with a status, a short
 * explanation and an optional repair button, and can share the results as a text report. onCreate
 * builds one row per TroubleshootLogic.Step in enum order and then starts a run. A run is a single
 * coroutine that walks the steps in order: each step is marked busy, judged by beoordeel under a
 * time limit, and its verdict is written by zetUitkomst. zetUitkomst is the only place that
 * updates uitkomsten and the row views, including which repair action the row's button runs.
 * Repair actions that open a system or settings screen set verversBijTerug, so onResume starts a
 * fresh run when the user comes back; a notification permission answer also starts one.
 */
package com.welvivel.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * "Probleemoplosser": beoordeelt in een vaste volgorde waar het vastloopt
 * (internet, afspeellijst, account, zenderlijst, stream, gids, meldingen,
 * achtergrond, Cast), geeft per punt een korte, gewone uitleg en - waar mogelijk
 * - een knop om het ter plekke op te lossen.
 */
class TroubleshootActivity : AppCompatActivity() {

    /**
     * Views of one inflated row. The button's click listener is attached once in bouwRijen and
     * always calls whatever actie holds at that moment, so zetUitkomst can change the repair
     * without touching the listener.
     */
    private class Rij(
        val view: View,
        val symbol: TextView,
        val title: TextView,
        val status: TextView,
        val text: TextView,
        val fix: Button,
    ) {
        /**
         * Set to null when the verdict has Fix.NONE, and the click then does nothing.
         */
        var actie: (() -> Unit)? = null
    }

    /**
     * Snapshot of the active network's capabilities, passed field by field to
     * TroubleshootLogic.internet.
     */
    private data class NetwerkFeiten(
        val heeftNetwerk: Boolean,
        val heeftInternet: Boolean,
        val gevalideerd: Boolean,
        val portal: Boolean,
    )

    /**
     * Lazy, so the preferences are opened on first use, after the Context is ready; beoordeel
     * reads "playlist_url" from here.
     */
    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    /**
     * Filled once in bouwRijen, so iteration follows Step enum order; zetUitkomst ignores any step
     * that has no entry here.
     */
    private val rijen = linkedMapOf<TroubleshootLogic.Step, Rij>()
    /**
     * Latest verdict per step. It is cleared at the start of each run and refilled in step order.
     * The summary and the shared report read from it, so a report taken mid-run contains the steps
     * reached so far.
     */
    private val uitkomsten = linkedMapOf<TroubleshootLogic.Step, TroubleshootLogic.Verdict>()

    /**
     * Job of the current run; startControle cancels it before launching a new one, so only one run
     * at a time writes to the rows.
     */
    private var controle: Job? = null

    /** Na het openen van een instellingenscherm verversen we bij terugkomst. */
    private var verversBijTerug = false

    /**
     * Rows must exist before startControle, because zetUitkomst drops verdicts for steps without a
     * row.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trouble_activity)
        findViewById<ImageButton>(R.id.troubleBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.troubleRecheck).setOnClickListener { startControle() }
        findViewById<Button>(R.id.troubleShare).setOnClickListener { deelRapport() }

        bouwRijen()
        startControle()
        AppLog.i("Check", "Probleemoplosser geopend")
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the rerun so a later resume without a new trip to settings
        // does not check again.
        if (verversBijTerug) {
            verversBijTerug = false
            // Kijkt nu opnieuw met de nieuwe instelling (notificaties, achtergrond).
            startControle()
        }
    }

    override fun onDestroy() {
        // Stops a run in progress, which then writes no further verdicts.
        controle?.cancel()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reruns for the notification request whatever the answer was; the notifications step
        // reads the permission again itself.
        if (requestCode == REQ_NOTIFICATIONS) startControle()
    }

    // ---- opbouwen en tonen --------------------------------------------------

    private fun bouwRijen() {
        // Each row starts with a pending verdict, so its symbol, colour and content description
        // are filled before a run reaches it.
        val container = findViewById<LinearLayout>(R.id.troubleRows)
        for (stap in TroubleshootLogic.Step.values()) {
            val view = layoutInflater.inflate(R.layout.trouble_row, container, false)
            val rij = Rij(
                view,
                view.findViewById(R.id.troubleSymbol),
                view.findViewById(R.id.troubleTitle),
                view.findViewById(R.id.troubleStatus),
                view.findViewById(R.id.troubleText),
                view.findViewById(R.id.troubleFix),
            )
            rij.title.text = getString(stap.titleRes)
            // Looks up actie at click time, not when the listener is created.
            rij.fix.setOnClickListener { rij.actie?.invoke() }
            container.addView(view)
            rijen[stap] = rij
            zetUitkomst(stap, TroubleshootLogic.pending())
        }
    }

    /** Start (of herstart) het controlepad vanaf het begin. */
    private fun startControle() {
        // Cancel first: the old run's controleer rethrows the CancellationException, so it cannot
        // overwrite rows after the clear below.
        controle?.cancel()
        uitkomsten.clear()
        // Every branch of the exhaustive when in beoordeel is a Step, so this counts nine steps
        // and the summary progresses from 1 of 9 to 9 of 9.
        val totaal = TroubleshootLogic.Step.values().size
        findViewById<ProgressBar>(R.id.troubleProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.troubleSummaryHint).visibility = View.GONE
        // Shown at once, before the coroutine gets its first turn.
        zetSamenvatting(getString(R.string.trouble_summary_running, 1, totaal))

        // lifecycleScope runs on the main thread, so the view updates in this loop are direct;
        // blocking work inside the steps is moved to Dispatchers.IO.
        controle = lifecycleScope.launch {
            var genummerd = 0
            for (stap in TroubleshootLogic.Step.values()) {
                genummerd += 1
                zetSamenvatting(getString(R.string.trouble_summary_running, genummerd, totaal))
                controleer(stap)
            }
            // Reached only when every step has finished; a cancelled run leaves the progress bar
            // visible, but the next run shows it anyway.
            toonSamenvatting()
            findViewById<ProgressBar>(R.id.troubleProgress).visibility = View.GONE
            AppLog.i(
                "Check",
                "Controle afgerond: ${TroubleshootLogic.issueCount(uitkomsten.values)} punten",
            )
        }
    }

    private suspend fun controleer(stap: TroubleshootLogic.Step) {
        // Marks the row busy while this step runs.
        zetUitkomst(stap, TroubleshootLogic.busy())
        val verdict = try {
            // Outer safety net of the step's limit plus 2000 ms. For STREAM, streamUitkomst gives
            // up after 20000 ms and still returns a stream verdict, while this net waits 22000 ms.
            // It only produces stepTimeout when a step hangs past both limits. withTimeoutOrNull
            // handles its own timeout by returning null, so only outside cancellation reaches the
            // rethrow below.
            withTimeoutOrNull(stapTimeout(stap) + VANGNET_MARGE_MS) { beoordeel(stap) }
                ?: TroubleshootLogic.stepTimeout()
        } catch (e: CancellationException) {
            // Een afgebroken doorloop stopt hier, zodat hij geen uitkomsten meer schrijft.
            throw e
        } catch (e: Throwable) {
            // Een afgebroken controle hoort nooit de hele pagina stil te leggen.
            TroubleshootLogic.stepError(e)
        }
        zetUitkomst(stap, verdict)
        // A blank log text is written as "-".
        AppLog.i("Check", "${stap.logName}: ${verdict.status} (${verdict.log.ifBlank { "-" }})")
    }

    /** Bepaalt de uitkomst van een enkel punt. Netwerkwerk draait off-main. */
    private suspend fun beoordeel(stap: TroubleshootLogic.Step): TroubleshootLogic.Verdict {
        // Read again for every step; a missing key or a null value becomes "".
        val url = prefs.getString("playlist_url", "") ?: ""
        return when (stap) {
            TroubleshootLogic.Step.INTERNET -> {
                val f = netwerkFeiten()
                // All four flags come from netwerkFeiten.
                TroubleshootLogic.internet(f.heeftNetwerk, f.heeftInternet, f.gevalideerd, f.portal)
            }
            TroubleshootLogic.Step.PLAYLIST -> TroubleshootLogic.playlist(url)
            TroubleshootLogic.Step.ACCOUNT -> accountUitkomst(url)
            TroubleshootLogic.Step.CHANNELS ->
                TroubleshootLogic.channels(withContext(Dispatchers.IO) { aantalZenders() })
            TroubleshootLogic.Step.STREAM -> streamUitkomst()
            TroubleshootLogic.Step.GUIDE -> gidsUitkomst(url)
            TroubleshootLogic.Step.NOTIFICATIONS ->
                TroubleshootLogic.notifications(
                    Build.VERSION.SDK_INT, notificatiesToegestaan(), meldingenAan(),
                )
            TroubleshootLogic.Step.BATTERY ->
                TroubleshootLogic.battery(achtergrondToegestaan())
            TroubleshootLogic.Step.CAST ->
                TroubleshootLogic.cast(castStand())
        }
    }

    /**
     * Uses the active network only. With no active network, caps is null and all three capability
     * flags read false. Any exception yields values that read as online, validated and not behind
     * a portal.
     */
    private fun netwerkFeiten(): NetwerkFeiten {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            NetwerkFeiten(
                heeftNetwerk = caps != null,
                heeftInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
                gevalideerd = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
                portal = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true,
            )
        } catch (e: Throwable) {
            // Zonder bruikbare info stoppen we liever niet met de hele controle.
            NetwerkFeiten(heeftNetwerk = true, heeftInternet = true, gevalideerd = true, portal = false)
        }
    }

    /**
     * Is er op dit moment een bruikbare internetverbinding? When connectivity cannot be read,
     * this assumes online, so the playlist check still runs.
     */
    fun isOnline(): Boolean = ListUi.isOnline(this)

    private suspend fun accountUitkomst(url: String): TroubleshootLogic.Verdict {
        // Without a usable playlist the account step is skipped and no network call is made.
        if (!TroubleshootLogic.hasUsablePlaylist(url)) {
            return TroubleshootLogic.skippedNoPlaylist()
        }
        // Current time in whole seconds, taken before the check. For example, a clock of 12_345 ms
        // gives 12. It is passed to TroubleshootLogic.account together with the result.
        val vanafSeconden = System.currentTimeMillis() / 1000
        val resultaat = withContext(Dispatchers.IO) {
            // Blocking check on IO; it receives isOnline as a callback it can query.
            PlaylistCheck.run(url, { isOnline() })
        }
        return TroubleshootLogic.account(resultaat, vanafSeconden)
    }

    /** De zenders die nu te zien zijn: eerst wat geladen is, anders wat gecached is. */
    private fun zenderlijst(): List<Channel> =
        ChannelStore.all.takeIf { it.isNotEmpty() } ?: ChannelSource.readCache(this).orEmpty()

    private fun aantalZenders(): Int? {
        // Same source rule as zenderlijst but keeps a null cache result. Empty memory with a null
        // cache gives null, while an empty cached list gives 0, so channels() can tell the two
        // apart.
        val lijst = ChannelStore.all.takeIf { it.isNotEmpty() } ?: ChannelSource.readCache(this)
        return lijst?.size
    }

    /**
     * Picks the first live URL from the visible channel list. The channel's name is used in the
     * verdict, or the step title if no channel has that URL. It then fetches the start of the test
     * URL.
     */
    private suspend fun streamUitkomst(): TroubleshootLogic.Verdict {
        val lijst = withContext(Dispatchers.IO) { zenderlijst() }
        val url = TroubleshootLogic.firstLiveUrl(lijst.map { it.url })
            ?: return TroubleshootLogic.noChannelToTest()
        val naam = lijst.firstOrNull { it.url == url }?.name
            ?: getString(R.string.trouble_step_stream)
        val probe = try {
            // Time limit of 20000 ms around two socket limits of 8000 ms each, so the socket
            // limits normally fire first. If this limit fires, probe is null and stream() receives
            // null.
            withTimeoutOrNull(stapTimeout(TroubleshootLogic.Step.STREAM)) {
                withContext(Dispatchers.IO) {
                    val kop = PlaylistCheck.fetchHead(
                        TroubleshootLogic.streamTestUrl(url),
                        STREAM_HEAD_CHARS,
                        STREAM_CONNECT_TIMEOUT_MS,
                        STREAM_READ_TIMEOUT_MS,
                    )
                    // Only the first STREAM_HEAD_CHARS characters are read and judged.
                    TroubleshootLogic.probeFromHead(kop)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any network or parse error becomes a probe built from that error instead of failing
            // the step.
            TroubleshootLogic.probeFromError(e)
        }
        return TroubleshootLogic.stream(probe, naam)
    }

    private suspend fun gidsUitkomst(url: String): TroubleshootLogic.Verdict {
        // The guide is only checked for a usable playlist that Xtream.detect recognises.
        if (!TroubleshootLogic.hasUsablePlaylist(url) || Xtream.detect(url) == null) {
            return TroubleshootLogic.guideNotAvailable()
        }
        val lijst = withContext(Dispatchers.IO) { zenderlijst() }
        val zender = lijst.firstOrNull { Epg.streamId(it.url) != null }
            ?: return TroubleshootLogic.noChannelToTest()
        // Derived again because firstOrNull only tested for a non-null id.
        val id = Epg.streamId(zender.url) ?: return TroubleshootLogic.noChannelToTest()

        // Wacht op de gids van deze zender en telt de items.
        val aantal = withTimeoutOrNull(stapTimeout(TroubleshootLogic.Step.GUIDE)) {
            // Turns EpgLoader's callback into a suspension that resumes with the number of
            // programmes. If no callback arrives within 12000 ms, aantal is null when passed to
            // guide().
            suspendCancellableCoroutine { voort ->
                EpgLoader.load(this@TroubleshootActivity, id) { programs -> voort.resume(programs.size) }
            }
        }
        return TroubleshootLogic.guide(aantal, zender.name)
    }

    // ---- Omgevingsstatus ----------------------------------------------------

    private fun notificatiesToegestaan(): Boolean {
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(this, PERMISSION_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun meldingenAan(): Boolean =
        try {
            // On failure the notifications are assumed to be on.
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        } catch (e: Throwable) {
            true
        }

    /**
     * Counts as not allowed when PowerManager is missing or the call throws.
     */
    private fun achtergrondToegestaan(): Boolean =
        try {
            (getSystemService(POWER_SERVICE) as? PowerManager)
                ?.isIgnoringBatteryOptimizations(packageName) == true
        } catch (e: Throwable) {
            false
        }

    private fun castStand(): TroubleshootLogic.CastSeen {
        val context = try {
            // Failure to get the shared Cast context is reported as UNAVAILABLE.
            CastContext.getSharedInstance(this)
        } catch (e: Throwable) {
            null
        } ?: return TroubleshootLogic.CastSeen.UNAVAILABLE
        return try {
            // NOT_CONNECTED means devices were seen but none is connected, hence FOUND; any other
            // state maps to UNAVAILABLE.
            when (context.castState) {
                CastState.NO_DEVICES_AVAILABLE -> TroubleshootLogic.CastSeen.NO_DEVICES
                CastState.NOT_CONNECTED -> TroubleshootLogic.CastSeen.FOUND
                CastState.CONNECTING -> TroubleshootLogic.CastSeen.CONNECTING
                CastState.CONNECTED -> TroubleshootLogic.CastSeen.CONNECTED
                else -> TroubleshootLogic.CastSeen.UNAVAILABLE
            }
        } catch (e: Throwable) {
            TroubleshootLogic.CastSeen.UNAVAILABLE
        }
    }

    // ---- Weergave -----------------------------------------------------------

    private fun zetUitkomst(stap: TroubleshootLogic.Step, verdict: TroubleshootLogic.Verdict) {
        // Without a row the verdict is not recorded either.
        val rij = rijen[stap] ?: return
        uitkomsten[stap] = verdict

        // Symbol and status label both come from the status, and both get the same colour.
        rij.symbol.text = getString(verdict.status.symbolRes)
        rij.symbol.setTextColor(kleurVoor(verdict.status))
        rij.status.text = getString(verdict.status.labelRes)
        rij.status.setTextColor(kleurVoor(verdict.status))

        val uitleg = uitlegVoor(verdict)
        rij.text.text = uitleg
        // An empty explanation hides the text view instead of leaving a blank line.
        rij.text.visibility = if (uitleg.isEmpty()) View.GONE else View.VISIBLE

        if (verdict.fix == TroubleshootLogic.Fix.NONE) {
            rij.fix.visibility = View.GONE
            rij.actie = null
        } else {
            rij.fix.setText(verdict.fix.labelRes)
            // The lambda captures this verdict's fix, replacing the action from any earlier
            // verdict.
            rij.actie = { voerHerstelUit(verdict.fix) }
            rij.fix.visibility = View.VISIBLE
        }

        // Combines title, status and explanation into one description for accessibility services.
        rij.view.contentDescription = getString(
            R.string.trouble_row_desc, rij.title.text, rij.status.text, uitleg,
        )
    }

    private fun uitlegVoor(verdict: TroubleshootLogic.Verdict): String {
        // A text resource of 0 means the verdict has no explanation.
        if (verdict.textRes == 0) return ""
        return try {
            if (verdict.args.isEmpty()) {
                getString(verdict.textRes)
            } else {
                val args = verdict.args.map { a ->
                    if (a is TroubleshootLogic.DateArg) {
                        // DateArg holds seconds, so it is multiplied by 1000 for Date and
                        // formatted as a long date in the default locale; all other arguments are
                        // passed unchanged.
                        DateFormat.getDateInstance(DateFormat.LONG)
                            .format(Date(a.epochSec * 1000))
                    } else {
                        a
                    }
                }
                getString(verdict.textRes, *args.toTypedArray())
            }
        } catch (e: Throwable) {
            // Lukt het opmaken niet, dan maar zonder zinnetje.
            ""
        }
    }

    /**
     * OK, WARN and FAIL have their own colours; every other status uses the secondary text colour.
     */
    private fun kleurVoor(status: TroubleshootLogic.Status): Int {
        val id = when (status) {
            TroubleshootLogic.Status.OK -> R.color.trouble_ok
            TroubleshootLogic.Status.WARN -> R.color.trouble_warn
            TroubleshootLogic.Status.FAIL -> R.color.trouble_fail
            else -> R.color.textSecondary
        }
        return ContextCompat.getColor(this, id)
    }

    private fun zetSamenvatting(tekst: String) {
        findViewById<TextView>(R.id.troubleSummary).text = tekst
    }

    private fun toonSamenvatting() {
        // Counted over all recorded verdicts. With n = 2 the plural form for 2 is chosen and 2 is
        // inserted as its argument.
        val n = TroubleshootLogic.issueCount(uitkomsten.values)
        val hint = findViewById<TextView>(R.id.troubleSummaryHint)
        if (n == 0) {
            zetSamenvatting(getString(R.string.trouble_summary_ok))
            hint.setText(R.string.trouble_summary_ok_hint)
        } else {
            zetSamenvatting(
                resources.getQuantityString(R.plurals.trouble_summary_issues, n, n),
            )
            hint.setText(R.string.trouble_summary_hint)
        }
        // The hint stays hidden from the start of a run until this point.
        hint.visibility = View.VISIBLE
    }

    // ---- Herstel ------------------------------------------------------------

    private fun voerHerstelUit(fix: TroubleshootLogic.Fix) {
        when (fix) {
            TroubleshootLogic.Fix.NONE -> Unit
            // Opening a screen via openScherm sets a rerun for when the user returns.
            TroubleshootLogic.Fix.WIFI_SETTINGS ->
                openScherm(Intent(Settings.ACTION_WIFI_SETTINGS))
            TroubleshootLogic.Fix.SETUP_PLAYLIST,
            TroubleshootLogic.Fix.EDIT_PLAYLIST ->
                openScherm(
                    Intent(this, SettingsActivity::class.java)
                        .putExtra("focus_playlist_url", true),
                )
            // Deletes the cache file and empties both in-memory lists, then checks again right
            // away. No other screen is opened, so no rerun on resume is needed.
            TroubleshootLogic.Fix.RELOAD_CHANNELS -> {
                // Het gecachete bestand en de lijsten in het geheugen wissen.
                try {
                    File(filesDir, "channels.json").delete()
                } catch (e: Throwable) {
                    // Geen cache te wissen is geen reden om te falen.
                }
                ChannelStore.all = emptyList()
                ChannelStore.visible = emptyList()
                Toast.makeText(this, getString(R.string.trouble_reload_done), Toast.LENGTH_SHORT)
                    .show()
                AppLog.i("Check", "Zenderlijst gewist vanuit probleemoplosser")
                // Direct opnieuw kijken.
                startControle()
            }
            TroubleshootLogic.Fix.NOTIFICATIONS -> {
                // Asks for the permission only on API 33+ when it is missing. Otherwise, for
                // example when it is granted but notifications are switched off, the app's
                // notification settings are opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !notificatiesToegestaan()
                ) {
                    try {
                        ActivityCompat.requestPermissions(
                            this, arrayOf(PERMISSION_NOTIFICATIONS), REQ_NOTIFICATIONS,
                        )
                        // Het antwoord komt in onRequestPermissionsResult.
                        return
                    } catch (e: Throwable) {
                        // Val door naar de instellingen van de app.
                    }
                }
                openAppMeldingen()
            }
            TroubleshootLogic.Fix.BATTERY -> achtergrondVragen()
        }
    }

    private fun openAppMeldingen() {
        // Opens the notification settings of this package specifically.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        openScherm(intent)
    }

    private fun achtergrondVragen() {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        // Already exempt: only a toast, and no rerun is scheduled.
        if (pm?.isIgnoringBatteryOptimizations(packageName) == true) {
            Toast.makeText(
                this, getString(R.string.settings_battery_toast_already_off), Toast.LENGTH_SHORT,
            ).show()
            return
        }
        try {
            // Asks the system to exempt this package directly. The rerun flag is set only when the
            // screen actually opened.
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                ),
            )
            verversBijTerug = true
            AppLog.i("Check", "Systeemvraag geopend: batterij-optimalisatie uitzetten")
        } catch (e: Throwable) {
            // Lukt de systeemvraag niet, dan de lijst openen.
            try {
                // Fallback to the general optimisation list; a toast follows if that screen cannot
                // be opened either.
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                verversBijTerug = true
            } catch (e2: Throwable) {
                Toast.makeText(
                    this, getString(R.string.settings_battery_open_failed), Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    private fun openScherm(intent: Intent) {
        try {
            // startActivity throws when no screen handles the intent, which leads to the toast
            // below and no rerun flag.
            startActivity(intent)
            // Bij terugkomst kijken we opnieuw, met de nieuwe instelling.
            verversBijTerug = true
        } catch (e: Throwable) {
            Toast.makeText(this, getString(R.string.trouble_open_failed), Toast.LENGTH_SHORT).show()
            AppLog.w("Check", "Herstelknop openen mislukt: ${e.javaClass.simpleName}")
        }
    }

    // ---- Rapport delen ------------------------------------------------------

    private fun rapportTekst(): String {
        val rapport = StringBuilder()
        // System info, a blank line, the page title, then one line per recorded verdict in step
        // order.
        rapport.append(AppLog.systemInfo(this)).append("\n\n")
        rapport.append("${getString(R.string.trouble_title)}:").append('\n')
        for (regel in TroubleshootLogic.reportLines(uitkomsten.toList())) {
            rapport.append(regel).append('\n')
        }
        return rapport.toString()
    }

    private fun deelRapport() {
        // Writes the report to a file whose name contains an export stamp; a null file or a null
        // share intent ends with a failure toast.
        val bestand = AppLog.writeExportFile(
            this,
            "welvivel-probleemoplosser-${AppLog.exportStamp()}.txt",
            rapportTekst(),
        )
        val intent = bestand?.let {
            AppLog.shareFileIntent(
                this,
                it,
                getString(R.string.trouble_share_subject),
                getString(R.string.trouble_share_text, Build.MANUFACTURER, Build.MODEL),
                getString(R.string.trouble_share_chooser),
            )
        }
        if (intent == null) {
            Toast.makeText(this, getString(R.string.trouble_share_failed), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The chooser may still fail to start, which is reported with a toast and a warning
            // log.
            startActivity(intent)
            AppLog.i("Check", "Rapport gedeeld vanaf de probleemoplosser")
        } catch (e: Throwable) {
            Toast.makeText(this, getString(R.string.trouble_share_failed), Toast.LENGTH_SHORT).show()
            AppLog.w("Check", "Rapport delen mislukt: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        /** Zelf gekozen constante voor de meldingenvraag. */
        private const val REQ_NOTIFICATIONS = 8151

        /**
         * Permission name kept as a string constant for both the check and the request.
         */
        private const val PERMISSION_NOTIFICATIONS =
            "android.permission.POST_NOTIFICATIONS"

        /**
         * Limits for the stream probe: characters read, and socket connect and read timeouts in
         * milliseconds.
         */
        private const val STREAM_HEAD_CHARS = 2048
        private const val STREAM_CONNECT_TIMEOUT_MS = 8000
        private const val STREAM_READ_TIMEOUT_MS = 8000

        /**
         * Factory for the Intent that opens this screen.
         */
        fun intent(context: Context): Intent = Intent(context, TroubleshootActivity::class.java)

        /** Het vangnet ligt hier boven de eigen limiet van een stap, zodat die limiet eerst afgaat. */
        private const val VANGNET_MARGE_MS = 2_000L

        /** Vangnet per punt: zo lang mag een stap hoogstens duren. */
        private fun stapTimeout(stap: TroubleshootLogic.Step): Long = when (stap) {
            // Account gets the longest limit, then stream and guide; every other step gets 10000
            // ms.
            TroubleshootLogic.Step.ACCOUNT -> 28_000L
            TroubleshootLogic.Step.STREAM -> 20_000L
            TroubleshootLogic.Step.GUIDE -> 12_000L
            else -> 10_000L
        }
    }
}
