package com.welvivel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Vergrendelscherm: toont de proefperiode, de betaalweg en de code-invoer om de app te
 * ontgrendelen.
 *
 * Op tv staat er in plaats van de betaalknop een QR-code met de betaallink (scan met je
 * telefoon), en bevraagt het scherm de claim-server automatisch tot er ontgrendeld is.
 */
class LockActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private var polling = false
    private var tv = false
    private var unlockedShown = false
    private var tvPollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        tv = TvMode.isTv(this)

        AppLog.i("Lic", "Vergrendelscherm getoond (apparaatcode ${License.deviceCode(this)})" +
            if (tv) " (tv)" else "")

        val payButton = findViewById<Button>(R.id.payButton)
        val checkButton = findViewById<Button>(R.id.checkButton)
        statusText = findViewById(R.id.payStatus)

        val trialDaysLeft = License.trialDaysLeft(this)
        // Proefperiode zichtbaar: "dag X van Y" met voortgangsbalk; na afloop een andere tekst.
        val trialText = findViewById<TextView>(R.id.lockTrialText)
        val trialBar = findViewById<ProgressBar>(R.id.lockTrialBar)
        val day = LockTrial.dayOf(trialDaysLeft)
        // The bar and the "day X of Y" text both use 7 as the total, so the two stay in step.
        trialBar.max = 7
        trialBar.progress = day
        if (trialDaysLeft > 0) {
            trialText.text = getString(R.string.lock_trial_day, day, 7)
            findViewById<TextView>(R.id.lockSubtitle).setText(R.string.lock_sub_trial)
            findViewById<Button>(R.id.laterButton).visibility = View.VISIBLE
        } else {
            trialText.setText(R.string.lock_trial_over)
            findViewById<TextView>(R.id.lockSubtitle).setText(R.string.lock_sub_expired)
        }

        // Later: scherm sluiten zonder te ontgrendelen
        findViewById<Button>(R.id.laterButton).setOnClickListener { finish() }

        // Brede schermen (tablet/tv): twee kolommen naast elkaar in plaats van één lange kolom
        applyColumns()

        // Apparaatcode alvast tonen, ook voor iemand die nog moet betalen
        findViewById<TextView>(R.id.deviceCode).text = License.deviceCode(this)

        // --- Aanvraagmodus vs betaalmodus: dezelfde code-invoer, andere kop ---
        if (UnlockRequest.requestMode()) {
            findViewById<TextView>(R.id.paySection).text =
                getString(R.string.home_unlock_request_section)
            payButton.text = getString(R.string.home_unlock_request_button)
            payButton.setOnClickListener { UnlockRequest.open(this) }
            statusText.text = getString(R.string.home_unlock_request_status)
            // Geen "Ik heb al betaald" in aanvraagmodus
            checkButton.visibility = View.GONE
            // Geen vertrouwensregel en een eigen kop boven de code-invoer
            findViewById<View>(R.id.lockTrust).visibility = View.GONE
            findViewById<TextView>(R.id.codeSection).text =
                getString(R.string.home_lock_code_section_request)
            if (tv) findViewById<View>(R.id.payCard).visibility = View.GONE
        } else {
            payButton.setOnClickListener { openPay() }
            checkButton.setOnClickListener {
                lifecycleScope.launch { checkOnce(notifyUser = true) }
                startPolling()
            }

            if (tv) setupTvQr()
        }

        // Code-invoer is in beide modi hetzelfde: typ of plak, druk op ontgrendelen
        val codeArea = findViewById<View>(R.id.codeArea)
        val codeToggle = findViewById<Button>(R.id.codeToggle)
        val codeInput = findViewById<EditText>(R.id.codeInput)
        // This toggles from the current visibility, so the same button opens and closes the code
        // field.
        codeToggle.setOnClickListener { setCodeOpen(codeArea.visibility != View.VISIBLE, true) }
        findViewById<View>(R.id.copyButton).setOnClickListener {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText(
                getString(R.string.home_lock_clip_label), License.deviceCode(this)))
            Haptics.confirm(it)
            Snack.show(this, getString(R.string.home_lock_device_code_copied))
        }
        codeInput.imeOptions = EditorInfo.IME_ACTION_DONE
        // The keyboard's Done action goes through the unlock button's click handler, so both paths
        // share its checks.
        codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(R.id.unlockButton).performClick()
                true
            } else false
        }

        // This block must come after the mode branch above. It reads the payCard visibility that
        // request mode sets on tv.
        if (tv) {
            // Tv: geen klembord, geen "controleer nu", wel focusregie met de pijltjes.
            findViewById<View>(R.id.copyButton).visibility = View.GONE
            checkButton.visibility = View.GONE
            codeInput.isFocusableInTouchMode = true
            codeInput.nextFocusDownId = R.id.unlockButton
            codeInput.nextFocusUpId = R.id.codeToggle
            findViewById<Button>(R.id.unlockButton).nextFocusUpId = R.id.codeInput
            codeToggle.nextFocusDownId = R.id.codeInput
            findViewById<Button>(R.id.laterButton).nextFocusRightId = R.id.codeToggle
            // Zonder zichtbare betaalkaart is het codeveld de enige weg: meteen open.
            if (findViewById<View>(R.id.payCard).visibility != View.VISIBLE) {
                setCodeOpen(true, true)
                codeToggle.visibility = View.GONE
            } else {
                ListUi.tvStartFocus(this) { codeToggle }
            }
            AppLog.i("Lic", "Tv: paywall met QR, codeveld via \"Ik heb al betaald\"")
        }

        findViewById<Button>(R.id.unlockButton).setOnClickListener {
            val raw = codeInput.text.toString().trim()
            if (raw.isEmpty()) {
                Snack.show(this, getString(R.string.home_lock_enter_code_first))
                return@setOnClickListener
            }
            // Een aankoopcode is geen losse code om te plakken, maar om te herstellen:
            // we vragen de server of die betaling nog geldig is en halen de echte code zelf op.
            // Zonder UNLOCK_API is er geen server om te vragen.
            if (License.isPurchaseCode(raw) && License.UNLOCK_API.isNotBlank()) {
                lifecycleScope.launch { restore(raw) }
                return@setOnClickListener
            }
            if (License.tryUnlock(this, raw)) {
                goUnlocked()
            } else {
                Haptics.reject(it)
                Snack.show(this, getString(R.string.home_lock_invalid_code), isError = true)
            }
        }
    }

    /** Op een brede weergave staat uitleg + betaling naast (en niet onder) elkaar. */
    private fun applyColumns() {
        val cfg = resources.configuration
        // Tv is always treated as wide, whatever screenWidthDp reports.
        val wide = tv || cfg.screenWidthDp >= 720
        val columns = findViewById<LinearLayout>(R.id.lockColumns)
        val left = findViewById<View>(R.id.lockLeft)
        val right = findViewById<View>(R.id.lockRight)

        if (!wide) {
            // Smal scherm: de kolommen nooit breder dan 520dp.
            val maxOuter = (520 * resources.displayMetrics.density).toInt()
            // The width is only known after the first layout pass, hence post. Example: at density
            // 2.0 the cap is 1040 px. Both columns get that fixed width only when the inner width
            // is larger.
            columns.post {
                val inner = columns.width - columns.paddingStart - columns.paddingEnd
                if (inner > maxOuter) {
                    val leftParams = left.layoutParams
                    leftParams.width = maxOuter
                    left.layoutParams = leftParams
                    val rightParams = right.layoutParams
                    rightParams.width = maxOuter
                    right.layoutParams = rightParams
                    left.requestLayout()
                }
            }
            return
        }
        columns.orientation = LinearLayout.HORIZONTAL
        columns.gravity = Gravity.CENTER_VERTICAL
        val gap = resources.getDimensionPixelSize(R.dimen.space_3xl)
        // Width 0 with weights 1.1 and 1 splits the remaining space about 52/48 in favour of the
        // left column, after its end margin.
        left.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f).apply {
            marginEnd = gap
        }
        right.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        if (tv) {
            // Op tv geen slot-icoon en ruimere marges rondom de kolommen.
            findViewById<View>(R.id.lockIcon).visibility = View.GONE
            val h = resources.getDimensionPixelSize(R.dimen.space_3xl)
            val v = resources.getDimensionPixelSize(R.dimen.space_lg)
            columns.setPadding(h, v, h, v)
        }
    }

    /** Klapt de code-invoer open (en toont dan geen QR meer) of dicht. */
    private fun setCodeOpen(open: Boolean, focus: Boolean) {
        val codeArea = findViewById<View>(R.id.codeArea)
        val codeToggle = findViewById<Button>(R.id.codeToggle)
        val payCard = findViewById<View>(R.id.payCard)
        if (open) Motion.appear(codeArea) else codeArea.visibility = View.GONE
        if (tv && !UnlockRequest.requestMode()) {
            // QR en codeveld wisselen: open = code, dicht = QR weer in beeld.
            payCard.visibility = if (open) View.GONE else View.VISIBLE
            codeToggle.text = if (open) getString(R.string.lock_show_qr)
                else getString(R.string.lock_have_code)
        } else {
            // Anders verdwijnt de knop zodra het codeveld open is.
            codeToggle.visibility = if (open) View.GONE else View.VISIBLE
        }
        if (open && focus) {
            val codeInput = findViewById<EditText>(R.id.codeInput)
            // Posted so the field is laid out after appearing. Before that, codeArea.top may not
            // hold its final value.
            codeInput.post {
                codeInput.requestFocus()
                if (!tv) {
                    // Scroll het codeveld in beeld.
                    val scroll = findViewById<ScrollView>(R.id.lockScroll)
                    scroll.smoothScrollTo(0, codeArea.top)
                }
            }
        } else if (!open && tv) {
            // Focus terug op de knop, zodat de afstandsbediening een zichtbaar doel heeft.
            codeToggle.post { codeToggle.requestFocus() }
        }
    }

    /**
     * Op tv: de betaalknop verdwijnt en in plaats daarvan staat een QR-code met de
     * betaallink, zodat je met je telefoon betaalt. Het scherm blijft aan zolang het
     * getoond wordt.
     */
    private fun setupTvQr() {
        // Without a pay URL nothing changes: the pay button stays, no QR appears and the screen-on
        // flag is not set.
        val url = License.payUrl(this) ?: return
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<View>(R.id.payButton).visibility = View.GONE
        findViewById<View>(R.id.qrBox).visibility = View.VISIBLE
        findViewById<View>(R.id.qrHint).visibility = View.VISIBLE
        findViewById<TextView>(R.id.paySection).setText(R.string.lock_pay_button)
        statusText.setText(R.string.lock_qr_waiting)

        // Encoding failures fall here, including content too long for a QR code at this size.
        try {
            // Lukt de QR niet, dan valt de kaart weg en blijft de rest van het scherm staan.
            findViewById<ImageView>(R.id.qrImage).setImageBitmap(qrBitmap(url, 480))
            AppLog.i("Lic", "Tv: betaal-QR getoond (${AppLog.sanitizeUrl(url)})")
        } catch (t: Throwable) {
            AppLog.w("Lic", "Tv: QR maken mislukt: ${t.javaClass.simpleName}")
            findViewById<View>(R.id.qrBox).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Automatisch overgaan zodra er betaald en ontgrendeld is. UNLOCK_API leeg =
        // geen claim-server = niets te controleren.
        if (License.UNLOCK_API.isNotBlank()) {
            // Each resume, including the return from the browser after openPay, does one silent
            // check.
            lifecycleScope.launch { checkOnce(notifyUser = false) }
            // Alleen tv: blijf de claim bevragen tot er ontgrendeld is.
            if (tv && tvPollJob == null) {
                tvPollJob = lifecycleScope.launch {
                    // This loop only ends on success or cancellation. goUnlocked cancels this same
                    // job from inside checkOnce, and onPause cancels it too. The null check keeps
                    // repeated resumes from starting a second loop.
                    while (true) {
                        delay(TV_POLL_MS)
                        if (checkOnce(notifyUser = false)) break
                    }
                }
            }
        }
    }

    /** Stopt de tv-controle; onResume start hem opnieuw. */
    override fun onPause() {
        super.onPause()
        tvPollJob?.cancel()
        tvPollJob = null
    }

    private fun openPay() {
        val url = License.payUrl(this) ?: return
        AppLog.i("Lic", "Betaallink geopend: ${AppLog.sanitizeUrl(url)}")
        statusText.text = getString(R.string.home_lock_pay_opened)
        // A failure to start, such as no app that can open the link, leaves the status text set.
        // It returns before startPolling.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
            Snack.show(this, getString(R.string.home_lock_no_browser))
            return
        }
        startPolling()
    }

    /** Controleert betaling een paar minuten lang automatisch totdat de code binnen is. */
    private fun startPolling() {
        // The flag keeps repeated clicks on "Ik heb al betaald" or repeated pay opens from
        // stacking loops. It is only reset when all attempts run out. After a success the screen
        // closes instead.
        if (polling) return
        polling = true
        lifecycleScope.launch {
            // 45 attempts at TV_POLL_MS (4000 ms) give about 3 minutes before the "payment not
            // seen" text appears. The loop runs in lifecycleScope, so it keeps going while paused
            // and stops when the activity is destroyed.
            repeat(45) {
                delay(TV_POLL_MS)
                if (checkOnce(notifyUser = false)) return@launch
            }
            polling = false
            statusText.text = getString(R.string.home_lock_payment_not_seen)
        }
    }

    /**
     * Vraagt de claim-server naar dit toestel; ontgrendelt bij een geldige code.
     * Geeft true als het scherm ontgrendeld is.
     */
    private suspend fun checkOnce(notifyUser: Boolean): Boolean {
        // Al ontgrendeld (bv. door een gelijktijdige controle): maar één succesmelding.
        if (unlockedShown) return true
        val url = License.claimUrl(this) ?: return false
        val body = withContext(Dispatchers.IO) {
            runCatching { httpGet(url) }.getOrNull()
        }
        // Any exception from httpGet becomes null here, so network errors and bad URLs all count
        // as "unreachable".
        if (body == null) {
            if (notifyUser) statusText.text = getString(R.string.home_lock_server_unreachable)
            return false
        }
        // Niet-JSON telt als "geen betaling gevonden".
        val json = runCatching { JSONObject(body) }.getOrNull()
        // A missing or non-boolean field reads as false. With json null, the comparison with true
        // keeps unlocked false.
        val unlocked = json?.optBoolean("unlocked") == true
        val code = json?.optString("code").orEmpty()
        if (unlocked && code.isNotBlank()) {
            if (License.tryUnlock(this, code)) {
                // Bewaar de aankoopcode, zodat herstel later mogelijk is.
                License.savePurchaseCode(this, json!!.optString("purchase"))
                AppLog.i("Lic", "Automatisch ontgrendeld na online betaling${if (tv) " (tv, via QR)" else ""}")
                goUnlocked()
                return true
            }
            // The server reported an unlock, but tryUnlock refused its code. This message shows
            // even on silent checks.
            AppLog.w("Lic", "Server-code afgewezen (signatuur ongeldig)")
            statusText.text = getString(R.string.home_lock_code_rejected)
            return false
        }
        if (notifyUser) statusText.text = getString(R.string.home_lock_payment_not_found)
        return false
    }

    /**
     * Ontgrendelt met een aankoopcode: de server controleert of de betaling nog geldig is
     * en geeft de echte code terug; die proberen we als elke andere code.
     */
    private suspend fun restore(purchase: String) {
        val url = License.restoreUrl(this, purchase) ?: return
        statusText.text = getString(R.string.home_lock_restore_busy)
        val body = withContext(Dispatchers.IO) { runCatching { httpGet(url) }.getOrNull() }
        val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Niet-JSON (bv. een portalpagina) volgt hetzelfde pad als "server onbereikbaar".
        if (json == null) {
            statusText.text = getString(R.string.home_lock_server_unreachable)
            Snack.show(this, getString(R.string.home_lock_server_unreachable), isError = true)
            return
        }
        val code = json.optString("code")
        // All three conditions must hold. A blank code or a refused code gives the same
        // reason-based message as ok=false.
        if (json.optBoolean("ok") && code.isNotBlank() && License.tryUnlock(this, code)) {
            // Bewaar de aankoopcode ook op dit toestel, voor een volgend herstel.
            License.savePurchaseCode(this, purchase)
            AppLog.i("Lic", "Ontgrendeld met aankoopcode (herstel op dit toestel)")
            goUnlocked()
            return
        }
        val reason = json.optString("reason")
        // A blank or unrecognised reason gets the generic message.
        val msg = getString(when (reason) {
            "terugbetaald" -> R.string.home_lock_restore_refunded
            "limiet" -> R.string.home_lock_restore_limit
            else -> R.string.home_lock_restore_unknown
        })
        AppLog.w("Lic", "Aankoopcode niet geaccepteerd (${reason.ifBlank { "?" }})")
        statusText.text = msg
        Snack.show(this, msg, isError = true)
    }

    /** Toont de bevestiging (zie [Motion]) en sluit het scherm na [SUCCESS_MS]. */
    private fun goUnlocked() {
        // This guard and the one in checkOnce make sure the success banner and the delayed finish
        // run once only.
        if (unlockedShown) return
        unlockedShown = true
        tvPollJob?.cancel()

        val banner = findViewById<View>(R.id.lockSuccess)
        val icon = findViewById<View>(R.id.lockSuccessIcon)
        Motion.appear(banner)
        // The icon starts at 60% size and springs past full size to 1 over 420 ms.
        icon.scaleX = 0.6f
        icon.scaleY = 0.6f
        icon.animate().scaleX(1f).scaleY(1f).setDuration(420)
            .setInterpolator(OvershootInterpolator(2f)).start()
        Haptics.confirm(banner)
        banner.announceForAccessibility(
            "${getString(R.string.lock_thanks_title)} ${getString(R.string.lock_thanks_sub)}")

        // The user may have left with "Later" or back during SUCCESS_MS. Then isFinishing is
        // already true and nothing more starts.
        banner.postDelayed({
            if (isFinishing) return@postDelayed
            // Is dit scherm de wortel van de taak, dan is er na finish() niets om naar terug
            // te keren: start de home dan expliciet, zonder vergrendelscherm erboven.
            if (isTaskRoot) {
                startActivity(Intent(this, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            finish()
        }, SUCCESS_MS)
    }

    private fun qrBitmap(content: String, size: Int): Bitmap {
        // MARGIN sets the quiet zone around the symbol, counted in modules.
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            val row = y * matrix.width
            for (x in 0 until matrix.width) {
                // The pixels are row-major, index y * width + x. With a width of 480, x=3, y=2
                // gives 963. Set modules are dark and the rest opaque white.
                pixels[row + x] = if (matrix.get(x, y)) 0xFF0F1115.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        /** Interval waarmee de claim-server bevraagd wordt. */
        const val TV_POLL_MS = 4000L
        /** Hoe lang de "Dankjewel"-laag zichtbaar blijft voordat het scherm sluit. */
        const val SUCCESS_MS = 1600L
    }
}
