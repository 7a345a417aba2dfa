/*
 * Edits the settings stored in the "settings" preferences. The playlist link can come from the
 * text field, the Xtream login form, the clipboard or, on a TV, from a phone. Every route ends in
 * saveUrl, which normalizes the link, rejects bad formats and writes only real changes. runCheck
 * tests the link off the main thread and falls back from https to http. Turning off adult hiding,
 * changing the PIN and clearing the PIN all pass through askPin. Its dialog shows a
 * once-per-second AskPinCountdown on pinHandler while the PIN throttle is locked.
 */
package com.welvivel.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Instellingen: de playlist-link (getypt, via het Xtream-inlogformulier, het klembord of op tv
 * vanaf de telefoon), controleren, volwassen kanalen verbergen achter de ouderlijke PIN,
 * A–Z sorteren, de Cast-ontvanger en de weg naar probleemoplosser, logboek en streamdiagnose.
 * Alles staat in de voorkeuren "settings"; de lijstschermen lezen ze opnieuw in onResume.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Runs on the main looper, so the countdown can touch views. Pending posts are cleared when a
     * PIN dialog is dismissed and in onDestroy.
     */
    val pinHandler = Handler(Looper.getMainLooper())
    private lateinit var urlInput: EditText
    private lateinit var checkStatus: TextView
    private lateinit var hideAdult: CompoundButton

    /**
     * The phone-link screen returns either a URL, which is saved immediately, or a flag asking to
     * open the Xtream form instead. Any other result is ignored.
     */
    private val linkPhone = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val url = r.data?.getStringExtra(LinkFromPhoneActivity.RESULT_URL)
        if (r.resultCode == RESULT_OK && url != null) {
            urlInput.setText(url)
            saveUrl(url)
        } else if (r.data?.getBooleanExtra(LinkFromPhoneActivity.EXTRA_OPEN_FORM, false) == true) {
            showLoginForm(true)
        }
    }

    fun getPrefs(): SharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val prefs = getPrefs()
        urlInput = findViewById(R.id.urlInput)
        checkStatus = findViewById(R.id.checkStatus)
        // A missing link shows as an empty field.
        urlInput.setText(prefs.getString("playlist_url", "").orEmpty())

        findViewById<View>(R.id.settingsBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.saveButton).setOnClickListener { saveUrl(urlInput.text.toString()) }
        findViewById<Button>(R.id.checkButton).setOnClickListener { runCheck() }
        // Toggles the form: it opens when hidden and closes when visible.
        findViewById<Button>(R.id.loginButton).setOnClickListener { showLoginForm(findViewById<View>(R.id.loginForm).visibility != View.VISIBLE) }
        findViewById<Button>(R.id.loginSave).setOnClickListener { saveLogin() }
        findViewById<Button>(R.id.pasteButton).setOnClickListener { pasteClipboard() }
        findViewById<Button>(R.id.troubleButton).setOnClickListener { startActivity(TroubleshootActivity.intent(this)) }
        findViewById<Button>(R.id.logButton).setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }
        findViewById<Button>(R.id.streamDiagButton).setOnClickListener { startActivity(Intent(this, StreamDiagnosticsActivity::class.java)) }
        findViewById<Button>(R.id.linkPhoneButton).apply {
            // Linking from a phone is offered only in TV mode.
            visibility = if (TvMode.isTv(this@SettingsActivity)) View.VISIBLE else View.GONE
            setOnClickListener { linkPhone.launch(Intent(this@SettingsActivity, LinkFromPhoneActivity::class.java)) }
        }

        hideAdult = findViewById(R.id.hideAdultSwitch)
        // Adult channels are hidden by default when no value is stored.
        hideAdult.isChecked = prefs.getBoolean("hide_adult", true)
        hideAdult.setOnCheckedChangeListener { _, on -> onHideAdult(on) }
        findViewById<Button>(R.id.pinButton).setOnClickListener { onPinButton() }
        findViewById<Button>(R.id.pinClearButton).setOnClickListener {
            // Clearing requires the current PIN first. The row is then updated so that the set
            // button returns and the clear button hides.
            askPin { ParentalPin.clear(getPrefs()); updatePinRow(); Snack.show(this, getString(R.string.settings_pin_cleared)) }
        }
        updatePinRow()

        findViewById<CompoundButton>(R.id.sortAzSwitch).apply {
            isChecked = prefs.getBoolean("sort_az", false)
            // Only stored here. The list screens read it again when they resume.
            setOnCheckedChangeListener { _, on -> getPrefs().edit().putBoolean("sort_az", on).apply() }
        }
        findViewById<CompoundButton>(R.id.castOwnSwitch).apply {
            isChecked = CastReceiverChoice.isOwn(this@SettingsActivity)
            setOnCheckedChangeListener { _, on -> CastReceiverChoice.set(this@SettingsActivity, on) }
        }

        // Vanuit de probleemoplosser: meteen naar het linkveld.
        if (intent.getBooleanExtra("focus_playlist_url", false)) urlInput.post { urlInput.requestFocus() }
    }

    override fun onDestroy() {
        // Drops any pending countdown so it does not run against a destroyed activity.
        pinHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Is er op dit moment een bruikbare internetverbinding? */
    fun isOnline(): Boolean = ListUi.isOnline(this)

    // ---- Playlist-link -------------------------------------------------------

    private fun saveUrl(input: String): Boolean {
        // Formatting problems are checked on the normalized link. EMPTY gets its own message, and
        // every other problem gets the generic bad-link message.
        val url = PlaylistCheck.normalize(input)
        val problem = PlaylistCheck.formatProblem(url)
        if (problem != null) {
            urlInput.error = getString(if (problem == PlaylistCheck.Outcome.EMPTY) R.string.settings_url_empty else R.string.settings_url_bad)
            urlInput.requestFocus()
            return false
        }
        // The field shows the normalized form even when nothing changes.
        urlInput.setText(url)
        val old = getPrefs().getString("playlist_url", null)
        // An unchanged link still returns true. saveLogin relies on that to close its form.
        if (!PlaylistCheck.isRealChange(old, url)) {
            Snack.show(this, getString(R.string.settings_url_unchanged))
            return true
        }
        getPrefs().edit().putString("playlist_url", url).apply()
        AppLog.i("UI", "Playlist-link opgeslagen (${AppLog.sanitizeUrl(url)})")
        Snack.show(this, getString(R.string.settings_url_saved))
        return true
    }

    private fun runCheck() {
        // Checks the field's current text, not the stored link, so an unsaved edit can be tested.
        val url = PlaylistCheck.normalize(urlInput.text.toString())
        val problem = PlaylistCheck.formatProblem(url)
        // Format errors are reported without any network call.
        if (problem != null) { checkStatus.text = outcomeText(PlaylistCheck.Result(problem)); return }
        checkStatus.setText(R.string.settings_check_busy)
        // Account details from an earlier check are hidden until this check produces new ones.
        findViewById<TextView>(R.id.accountText).visibility = View.GONE
        lifecycleScope.launch {
            // The online test is passed as a lambda, not as its current value.
            var r = withContext(Dispatchers.IO) { PlaylistCheck.run(url, { isOnline() }) }
            // Werkt https niet, probeer dan dezelfde link over http; lukt dat, dan komt die in het veld.
            if (r.outcome != PlaylistCheck.Outcome.OK && url.startsWith("https://")) {
                val http = "http://" + url.removePrefix("https://")
                val alt = withContext(Dispatchers.IO) { PlaylistCheck.run(http, { isOnline() }) }
                if (alt.outcome == PlaylistCheck.Outcome.OK) { urlInput.setText(http); r = alt }
            }
            AppLog.i("Check", "Controle ${AppLog.sanitizeUrl(url)}: ${r.outcome}")
            checkStatus.text = outcomeText(r)
            if (r.outcome == PlaylistCheck.Outcome.OK && r.xtream) {
                // Reads the field again because a successful http fallback has just replaced its
                // text.
                val line = withContext(Dispatchers.IO) { PlaylistCheck.accountTekst(urlInput.text.toString()) }
                if (line != null) findViewById<TextView>(R.id.accountText).apply { text = line; visibility = View.VISIBLE }
            }
        }
    }

    private fun outcomeText(r: PlaylistCheck.Result): String {
        // expiresAtSec is in seconds, so it is multiplied by 1000 for Date. Without it, the OK and
        // EXPIRED texts omit the date.
        val date = r.expiresAtSec?.let { DateFormat.getDateInstance(DateFormat.LONG).format(Date(it * 1000)) }
        // The when is exhaustive over Outcome, so a new outcome will not compile until it gets a
        // text here.
        return when (r.outcome) {
            PlaylistCheck.Outcome.OK -> if (date != null) getString(R.string.settings_check_ok_until, date) else getString(R.string.settings_check_ok)
            PlaylistCheck.Outcome.EMPTY -> getString(R.string.settings_url_empty)
            PlaylistCheck.Outcome.NOT_HTTP -> getString(R.string.settings_url_bad)
            PlaylistCheck.Outcome.BAD_LOGIN -> getString(R.string.settings_check_bad_login)
            PlaylistCheck.Outcome.EXPIRED -> if (date != null) getString(R.string.settings_check_expired_on, date) else getString(R.string.settings_check_expired)
            PlaylistCheck.Outcome.INACTIVE -> getString(R.string.settings_check_inactive)
            PlaylistCheck.Outcome.UNREACHABLE -> getString(R.string.settings_check_unreachable)
            PlaylistCheck.Outcome.NO_INTERNET -> getString(R.string.settings_check_no_internet)
            PlaylistCheck.Outcome.NOT_PLAYLIST -> getString(R.string.settings_check_not_playlist)
            PlaylistCheck.Outcome.UNEXPECTED -> getString(R.string.settings_check_unexpected)
        }
    }

    // ---- Xtream-inlogformulier en klembord ----------------------------------

    private fun showLoginForm(open: Boolean) {
        val form = findViewById<View>(R.id.loginForm)
        form.visibility = if (open) View.VISIBLE else View.GONE
        // Closing only hides the form and keeps what was typed.
        if (!open) return
        val server = findViewById<EditText>(R.id.serverInput)
        // Een bestaande Xtream-link vult het formulier alvast.
        XtreamLogin.parse(urlInput.text.toString())?.let { fillLogin(it) }
        server.requestFocus()
    }

    private fun fillLogin(l: XtreamLogin.Login) {
        findViewById<EditText>(R.id.serverInput).setText(l.server)
        findViewById<EditText>(R.id.userInput).setText(l.user)
        findViewById<EditText>(R.id.passInput).setText(l.pass)
    }

    private fun saveLogin() {
        val server = findViewById<EditText>(R.id.serverInput)
        val user = findViewById<EditText>(R.id.userInput)
        val pass = findViewById<EditText>(R.id.passInput)
        val problems = XtreamLogin.validate(server.text.toString(), user.text.toString(), pass.text.toString())
        // Every problem marks its own field, so several errors can show at once.
        for (p in problems) when (p) {
            XtreamLogin.Problem.SERVER_EMPTY -> server.error = getString(R.string.settings_login_server_empty)
            XtreamLogin.Problem.SERVER_INVALID -> server.error = getString(R.string.settings_login_server_invalid)
            XtreamLogin.Problem.USER_EMPTY -> user.error = getString(R.string.settings_login_user_empty)
            XtreamLogin.Problem.PASS_EMPTY -> pass.error = getString(R.string.settings_login_pass_empty)
        }
        if (problems.isNotEmpty()) return
        // The stored link is passed along with the form values, so urlToSave can take it into
        // account when building the link.
        val url = XtreamLogin.urlToSave(getPrefs().getString("playlist_url", null),
            server.text.toString(), user.text.toString(), pass.text.toString())
        urlInput.setText(url)
        // The form closes only when saveUrl accepts the link. Otherwise the field error stays
        // visible.
        if (saveUrl(url)) showLoginForm(false)
    }

    private fun pasteClipboard() {
        val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, coerced to text. An empty clipboard gives null, which
        // recognize receives.
        val text = cb.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        val clip = XtreamLogin.recognize(text)
        when (clip.kind) {
            // An Xtream link also opens the form, so showLoginForm can prefill its fields from it.
            XtreamLogin.ClipKind.XTREAM -> { urlInput.setText(clip.link); showLoginForm(true) }
            XtreamLogin.ClipKind.LINK -> urlInput.setText(clip.link)
            XtreamLogin.ClipKind.SERVER -> {
                showLoginForm(true)
                // Only the server was recognised, so focus moves on to the user name.
                findViewById<EditText>(R.id.serverInput).setText(clip.server)
                findViewById<EditText>(R.id.userInput).requestFocus()
            }
            XtreamLogin.ClipKind.NONE -> Snack.show(this, getString(R.string.settings_paste_none))
        }
    }

    // ---- Volwassen kanalen en ouderlijke PIN ----------------------------------

    private fun onHideAdult(on: Boolean) {
        // Turning hiding on, or turning it off with no PIN set, is saved directly.
        if (on || !ParentalPin.isSet(getPrefs())) { getPrefs().edit().putBoolean("hide_adult", on).apply(); return }
        // Uitzetten met een PIN: eerst terug aan, pas na het juiste PIN echt uit.
        setHideAdult(true)
        // If the dialog is cancelled, the switch and the preference stay on.
        askPin { setHideAdult(false) }
    }

    private fun setHideAdult(on: Boolean) {
        getPrefs().edit().putBoolean("hide_adult", on).apply()
        // The listener is removed while setting isChecked, so this programmatic change does not
        // call onHideAdult again.
        hideAdult.setOnCheckedChangeListener(null)
        hideAdult.isChecked = on
        hideAdult.setOnCheckedChangeListener { _, v -> onHideAdult(v) }
    }

    private fun updatePinRow() {
        val set = ParentalPin.isSet(getPrefs())
        findViewById<Button>(R.id.pinButton).setText(if (set) R.string.settings_pin_change else R.string.settings_pin_set)
        findViewById<View>(R.id.pinClearButton).visibility = if (set) View.VISIBLE else View.GONE
    }

    private fun onPinButton() {
        // Changing an existing PIN needs the current one. A first PIN is asked directly.
        if (ParentalPin.isSet(getPrefs())) askPin { newPin() } else newPin()
    }

    fun showPinError(error: TextView, message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    /** Vraagt een nieuw PIN van [ParentalPin.LENGTH] cijfers en slaat het op. */
    private fun newPin() {
        pinDialog(R.string.settings_pin_new_title) { dialog, pin, error, _ ->
            if (!ParentalPin.isValidFormat(pin)) showPinError(error, getString(R.string.settings_pin_format))
            else {
                ParentalPin.save(getPrefs(), pin)
                dialog.dismiss(); updatePinRow()
                Snack.show(this, getString(R.string.settings_pin_saved))
            }
        }
    }

    /** Vraagt het huidige PIN; [onOk] na een juist PIN. Na te veel fouten telt de vergrendeling af. */
    private fun askPin(onOk: () -> Unit) {
        // The dialog comes back as a triple so that a lock already active can start its countdown
        // on the same views.
        val (dialog, error, field) = pinDialog(R.string.settings_pin_ask_title) { dialog, pin, error, field ->
            when (ParentalPin.attempt(getPrefs(), pin)) {
                ParentalPin.Attempt.OK -> { dialog.dismiss(); onOk() }
                ParentalPin.Attempt.WRONG -> {
                    // The remaining attempts count selects the plural form and fills the message.
                    val left = ParentalPin.throttle(getPrefs()).attemptsLeft()
                    field.setText("")
                    showPinError(error, resources.getQuantityString(R.plurals.settings_pin_wrong, left, left))
                }
                // The field is cleared and the countdown disables input until the lock ends.
                ParentalPin.Attempt.LOCKED -> { field.setText(""); AskPinCountdown(dialog, error, field).run() }
            }
        }
        // Covers a lock left from an earlier dialog. Without this, the OK button would stay usable
        // until the next attempt.
        if (ParentalPin.throttle(getPrefs()).isLocked(System.currentTimeMillis()))
            AskPinCountdown(dialog, error, field).run()
    }

    private fun pinDialog(title: Int, onOk: (AlertDialog, String, TextView, EditText) -> Unit): Triple<AlertDialog, TextView, EditText> {
        val pad = resources.getDimensionPixelSize(R.dimen.settings_pin_pad)
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // The filter stops input at ParentalPin.LENGTH digits. isValidFormat still checks
            // shorter input.
            filters = arrayOf(InputFilter.LengthFilter(ParentalPin.LENGTH))
        }
        val error = TextView(this).apply { setTextColor(getColor(R.color.settings_error)); visibility = View.GONE }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, 0)
            addView(field); addView(error)
        }
        val dialog = MaterialAlertDialogBuilder(this).setTitle(title).setView(box)
            .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onOk(dialog, field.text.toString(), error, field) }
        }
        // Dismissing any PIN dialog stops a running countdown.
        dialog.setOnDismissListener { pinHandler.removeCallbacksAndMessages(null) }
        dialog.show()
        return Triple(dialog, error, field)
    }

    /**
     * Remaining lock time is rounded up to whole seconds: 1 ms shows 1 s, 1001 ms shows 2 s. While
     * locked, this reposts itself every second; after that it re-enables the OK button and the field.
     */
    private inner class AskPinCountdown(private val dialog: AlertDialog, private val error: TextView, private val pinField: EditText) : Runnable {
        override fun run() {
            val rem = ParentalPin.throttle(getPrefs()).remainingMs(System.currentTimeMillis())
            // getButton can be null, which is why the button is only touched through safe calls.
            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (rem > 0) {
                val s = ((rem + 999) / 1000).toInt()
                showPinError(error, resources.getQuantityString(R.plurals.settings_pin_locked, s, s))
                // Reposts itself every second and stops only when the lock ends or the dialog is
                // dismissed.
                ok?.isEnabled = false; pinField.isEnabled = false; pinHandler.postDelayed(this, 1000)
            } else { error.visibility = View.GONE; ok?.isEnabled = true; pinField.isEnabled = true; pinField.requestFocus() }
        }
    }
}
