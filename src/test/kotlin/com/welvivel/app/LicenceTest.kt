/*
 * Covers the trial gate, the lock screen driven against a local licence stub server, and the
 * License rules underneath them. The welvivel.unlock_api system property is set to the stub's base
 * before each test and cleared after, so every lock screen talks to the stub. Trial age is set by
 * writing trial_start (and, in one test, a .trial file and last_seen) before the screen under test
 * is built. Snackbar checks read both the text and whether the bar's tint is the error colour, and
 * the pure rules cover device codes, purchase codes, signature encoding and the trial clock.
 */
package com.welvivel.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.shape.MaterialShapeDrawable
import com.welvivel.stubs.LicenceStub
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The trial gate, the lock screen against the licence stand-in, and the licence rules. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class LicenceTest {
    /**
     * The plain Application class is configured for this test class, so the app's own application
     * class does not run.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val stub = LicenceStub()
    /**
     * One day in milliseconds.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before fun pointAtStandIn() { stub.start(); System.setProperty("welvivel.unlock_api", stub.base) }
    /**
     * The property is cleared so a later test class never reaches a stopped stub.
     */
    @After fun stop() { stub.stop(); System.clearProperty("welvivel.unlock_api") }

    /**
     * Stores the trial start as a millisecond string; fractional days are allowed, so 7.01 lands
     * just past the end.
     */
    private fun trialStarted(daysAgo: Double) = prefs.edit().putString("trial_start", (System.currentTimeMillis() - (daysAgo * day).toLong()).toString()).commit()
    private fun lock() = Robolectric.buildActivity(LockActivity::class.java).setup().get()
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    /**
     * Fails the test if the condition has not come true within waitUntil's limit.
     */
    private fun waitFor(what: () -> Boolean) = assertTrue(waitUntil(cond = what))

    /** The snackbar on screen: its text, and whether it shows in the error colour. */
    private fun Activity.snack(): Pair<String, Boolean> {
        // Drains the looper first, so a snackbar posted by the last click is shown.
        shadowOf(Looper.getMainLooper()).idle()
        val text = window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        // Two levels up from the text view is the snackbar's own view, whose background carries
        // its tint.
        val bar = text.parent.parent as View
        // Compares only the tint's default colour with the error colour.
        return text.text.toString() to ((bar.background as MaterialShapeDrawable).tintList?.defaultColor == getColor(R.color.snack_error))
    }

    @Test fun expiredTrialClosesTheScreenAndOpensTheLockWithoutLater() {
        trialStarted(7.01)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Home closes at once when the trial has lapsed.
        assertTrue(home.isFinishing)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LockActivity::class.java.name, next.component?.className)
        val l = Robolectric.buildActivity(LockActivity::class.java, next).setup().get()
        assertEquals(l.getString(R.string.lock_trial_over), l.v<TextView>(R.id.lockTrialText).text)
        // After the trial there is no way to postpone, so the later button is gone.
        assertEquals(View.GONE, l.v<View>(R.id.laterButton).visibility)
        assertEquals(License.deviceCode(ctx), l.v<TextView>(R.id.deviceCode).text.toString())
        l.v<View>(R.id.copyButton).performClick()
        // Copy puts the same device code that is shown onto the clipboard.
        assertEquals(License.deviceCode(ctx), (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Confirmation uses the normal snackbar colour, not the error one.
        assertEquals(l.getString(R.string.home_lock_device_code_copied) to false, l.snack())
    }

    @Test fun duringTheTrialTheBarShowsTheDayAndLaterCloses() {
        trialStarted(2.5)
        val l = lock()
        // 2.5 days in is shown as day 3 of 7.
        assertEquals("Dag 3 van 7", l.v<TextView>(R.id.lockTrialText).text)
        l.v<View>(R.id.laterButton).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // Later just closes the lock screen while the trial runs.
        assertTrue(l.isFinishing)
    }

    @Test fun aWrongCodeIsRefused() {
        val l = lock()
        // The toggle reveals the code entry.
        l.v<View>(R.id.codeToggle).performClick()
        // A well-formed 64-byte value in unpadded base64url that is not a valid signature, so
        // refusal comes from verification, not parsing.
        val fake = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(64) { it.toByte() })
        for (code in listOf("not-a-code", fake)) {
            l.v<EditText>(R.id.codeInput).setText(code)
            l.v<View>(R.id.unlockButton).performClick()
            // Neither a malformed nor an unverifiable code unlocks or closes the screen.
            assertFalse(License.isUnlocked(ctx) || l.isFinishing)
            assertEquals(l.getString(R.string.home_lock_invalid_code) to true, l.snack())
        }
        // A refused code never reaches the unlock setting.
        assertNull(prefs.getString("unlock", null))
    }

    @Test fun payClaimAndRestoreAreRefusedByTheServer() {
        val l = lock()
        l.v<View>(R.id.payButton).performClick()
        val pay = shadowOf(l).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        // The payment page gets the device code without its dash and a language parameter.
        assertEquals("${stub.base}/start?code=${License.deviceCode(ctx).replace("-", "")}&lang=en", pay.dataString)
        l.v<View>(R.id.checkButton).performClick()
        // Polls, because the check request runs off the main thread.
        waitFor { l.v<TextView>(R.id.payStatus).text == l.getString(R.string.home_lock_payment_not_found) }
        l.v<View>(R.id.codeToggle).performClick()
        // A purchase code goes through restore, which the stub also refuses.
        l.v<EditText>(R.id.codeInput).setText("mptv-abcd-efgh-jkmn")
        l.v<View>(R.id.unlockButton).performClick()
        waitFor { l.v<TextView>(R.id.payStatus).text == l.getString(R.string.home_lock_restore_unknown) }
        assertEquals(l.getString(R.string.home_lock_restore_unknown) to true, l.snack())
        // Both server paths must actually have been requested.
        assertTrue("/claim" in stub.asked && "/restore" in stub.asked)
        assertFalse(License.isUnlocked(ctx) || l.isFinishing)
    }

    @Test fun withoutAnUnlockApiTheCodeIsRequestedBySharing() {
        // An empty property means there is no unlock service.
        System.setProperty("welvivel.unlock_api", "")
        val l = lock()
        // With no service there is nothing to check, so the check button is hidden.
        assertEquals(View.GONE, l.v<View>(R.id.checkButton).visibility)
        l.v<Button>(R.id.payButton).apply { assertEquals(l.getString(R.string.home_unlock_request_button), text) }.performClick()
        // The button starts a chooser whose wrapped send intent carries the request text.
        val send = shadowOf(l).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(License.deviceCode(ctx)))
    }

    // --- rules ---------------------------------------------------------------------------------

    @Test fun deviceCode() {
        val c = License.deviceHash8("abc123")
        // Eight characters from an alphabet that leaves out I, O, 0 and 1.
        assertTrue(c.matches(Regex("[A-HJ-NP-Z2-9]{8}")))
        // The same input always gives the same code.
        assertEquals(c, License.deviceHash8("abc123"))
        assertEquals(c.take(4) + "-" + c.drop(4), License.formatDeviceCode(c))
        // A code shorter than eight characters is returned unchanged.
        assertEquals("ABC", License.formatDeviceCode("ABC"))
    }

    @Test fun purchaseCodeNormalising() {
        // Trims, upper-cases and drops the dashes, and drops the prefix when twelve characters
        // follow it.
        assertEquals("AB23CD45EF67", License.normalizePurchase(" mptv-ab23-cd45-ef67 "))
        // With only eight characters after it, the prefix is kept as part of the code.
        assertEquals("MPTVAB23CD45", License.normalizePurchase("MPTV-AB23-CD45"))
        assertNull(License.normalizePurchase("AB23CD45EF6O")) // O is not in the alphabet
        // Eleven characters is too short.
        assertNull(License.normalizePurchase("AB23CD45EF6"))
        assertEquals("MPTV-AB23-CD45-EF67", License.formatPurchase("AB23CD45EF67"))
        License.savePurchaseCode(ctx, "bad")
        // A bad code is not saved, so nothing is read back.
        assertNull(License.purchaseCode(ctx))
        License.savePurchaseCode(ctx, "ab23cd45ef67")
        // The stored code comes back in its dashed display form.
        assertEquals("MPTV-AB23-CD45-EF67", License.purchaseCode(ctx))
    }

    @Test fun signatureFormats() {
        // A 64-byte raw signature: r starts with 0x9A, whose top bit is set, and s starts with a
        // zero byte.
        val raw = ByteArray(64).also { it[0] = 0x9A.toByte(); it[32] = 0; it[33] = 0x11 }
        val der = License.rawToDer(raw)
        // DER: sequence of length 68, then an integer of 33 bytes for r, padded with a zero byte
        // because its top bit is set.
        assertArrayEquals(byteArrayOf(0x30, 68, 0x02, 33, 0, 0x9A.toByte()), der.copyOfRange(0, 6))
        // s loses its leading zero, giving 31 bytes at offset 37; 2 + 33 + 2 + 31 = 68 as the
        // sequence length states.
        assertArrayEquals(byteArrayOf(0x02, 31, 0x11), der.copyOfRange(37, 40)) // leading zero of s dropped
        // Base64url without padding gets "=" added up to a multiple of four characters.
        assertEquals("ab==", License.padBase64Url("ab"))
        // This all-but-empty signature fails in both raw and DER form.
        assertFalse(License.verifySignature("ABCDEFGH", raw) || License.verifySignature("ABCDEFGH", der))
        // Arbitrary text neither unlocks nor counts as a master key.
        assertFalse(License.tryUnlock(ctx, "anything") || License.isMasterKey("anything"))
    }

    @Test fun theEarliestStartAndTheLatestSeenTimeCount() {
        // Settings say five days ago while the .trial file below says six.
        trialStarted(5.0)
        File(ctx.filesDir, ".trial").writeText((System.currentTimeMillis() - 6 * day).toString())
        // The earlier of the two starts counts: 7 − 6 = 1 day left.
        assertEquals(1L, License.trialDaysLeft(ctx))
        // The clock set back: a time seen three days ahead still counts as now.
        prefs.edit().putString("last_seen", (System.currentTimeMillis() + 3 * day).toString()).commit()
        // Seen time three days ahead pushes elapsed time to nine days, and days left stop at 0
        // rather than going negative.
        assertEquals(0L, License.trialDaysLeft(ctx))
    }
}
