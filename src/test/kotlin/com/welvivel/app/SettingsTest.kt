/*
 * Drives SettingsActivity under Robolectric the way the app's screens open it, and checks what
 * lands in the settings preferences. The tests cover typing and saving a URL, filling the login
 * form and pasting from the clipboard, a live check against an IptvStub server, the PIN dialog and
 * its lockout, the sort and cast switches, and a TV receiving the playlist link from a phone over
 * a local HTTP form. Background work is awaited through waitFor, and dialogs through idling the
 * main looper. TvMode keeps its answer in a cached field, so resetTv clears it around the TV test
 * and after every test, so that a leanback flag set in one test cannot leak into another.
 */
package com.welvivel.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.welvivel.stubs.IptvStub
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The settings screen as Home, the live list and the troubleshooter open it. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class SettingsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read fetches the preference file afresh.
     */
    private val prefs get() = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * With extra set, the Intent carries focus_playlist_url and the screen focuses the URL field.
     */
    private fun open(extra: Boolean = false): SettingsActivity = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(ctx, SettingsActivity::class.java).apply { if (extra) putExtra("focus_playlist_url", true) },
    ).setup().get()

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Fails the test if waitUntil gives up before the condition holds.
     */
    private fun waitFor(what: () -> Boolean) = assertTrue(waitUntil(cond = what))

    @After fun notTv() = resetTv()

    @Test fun savesTypedUrlAndRefusesNonHttp() {
        val s = open(extra = true)
        assertTrue(s.v<EditText>(R.id.urlInput).hasFocus())
        // An ftp URL is refused: nothing is stored and the field shows the bad-URL error.
        s.v<EditText>(R.id.urlInput).setText("ftp://host/list")
        s.v<View>(R.id.saveButton).performClick()
        assertEquals(null, prefs.getString("playlist_url", null))
        assertEquals(s.getString(R.string.settings_url_bad), s.v<EditText>(R.id.urlInput).error)
        // Quotes, surrounding whitespace and the trailing newline are stripped and the scheme is
        // lowercased before saving.
        s.v<EditText>(R.id.urlInput).setText("  \"HTTPS://example.test/list.m3u\"\n")
        s.v<View>(R.id.saveButton).performClick()
        assertEquals("https://example.test/list.m3u", prefs.getString("playlist_url", null))
    }

    @Test fun loginFormAndClipboardBuildTheXtreamUrl() {
        val s = open()
        s.v<View>(R.id.loginButton).performClick()
        s.v<EditText>(R.id.serverInput).setText("Panel.Example.test:8080/")
        // With only a server filled in, saving flags the user field and stores nothing.
        s.v<View>(R.id.loginSave).performClick()
        assertEquals(s.getString(R.string.settings_login_user_empty), s.v<EditText>(R.id.userInput).error)
        assertEquals(null, prefs.getString("playlist_url", null))
        s.v<EditText>(R.id.userInput).setText("an na")
        s.v<EditText>(R.id.passInput).setText("p&q")
        // The host is lowercased and its slash dropped. The space in the user becomes + and the &
        // in the password becomes %26. The form closes once the URL is saved.
        s.v<View>(R.id.loginSave).performClick()
        assertEquals("http://panel.example.test:8080/get.php?username=an+na&password=p%26q&type=m3u_plus&output=ts",
            prefs.getString("playlist_url", null))
        assertEquals(View.GONE, s.v<View>(R.id.loginForm).visibility)

        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("x",
            "Your line: http://tv.example.test:80/get.php?username=bob&password=pw."))
        // The pasted text is recognised as a login link: the server keeps its port, the user is
        // filled in, and the URL field gets the link without the final period.
        s.v<View>(R.id.pasteButton).performClick()
        assertEquals("http://tv.example.test:80", s.v<EditText>(R.id.serverInput).text.toString())
        assertEquals("bob", s.v<EditText>(R.id.userInput).text.toString())
        assertEquals("http://tv.example.test:80/get.php?username=bob&password=pw", s.v<EditText>(R.id.urlInput).text.toString())
    }

    @Test fun checkAgainstTheProvider() {
        val stub = IptvStub().apply { start() }
        try {
            val s = open()
            s.v<EditText>(R.id.urlInput).setText(stub.xtreamUrl())
            s.v<View>(R.id.checkButton).performClick()
            // The check runs in the background, and the account line appearing marks its end.
            waitFor { s.v<View>(R.id.accountText).visibility == View.VISIBLE }
            assertTrue(s.v<TextView>(R.id.checkStatus).text.startsWith("De playlist werkt. Abonnement loopt tot"))
            assertEquals("status Active · 0/2 verbindingen", s.v<TextView>(R.id.accountText).text.toString())
            // Swapping the stub's password for a wrong one must produce the bad-login status.
            s.v<EditText>(R.id.urlInput).setText(stub.xtreamUrl().replace("demo123", "wrong"))
            s.v<View>(R.id.checkButton).performClick()
            waitFor { s.v<TextView>(R.id.checkStatus).text == s.getString(R.string.settings_check_bad_login) }
        } finally { stub.stop() }
    }

    /**
     * Flattens a view tree depth-first, parent before children, so a dialog's single input can be
     * found.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Idles so the dialog is shown, types the PIN into its only EditText, presses OK and idles
     * again. The dialog is returned so the caller can check whether it stayed open.
     */
    private fun pinDialog(pin: String): AlertDialog {
        idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.window!!.decorView.all().filterIsInstance<EditText>().single().setText(pin)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return d
    }

    @Test fun adultChannelsStayHiddenBehindThePinUntilTheLockoutEnds() {
        val s = open()
        s.v<View>(R.id.pinButton).performClick()
        // An invalid PIN keeps the dialog open, and the valid one sets the PIN.
        assertTrue(pinDialog("12a4").isShowing)
        pinDialog("1234")
        assertTrue(ParentalPin.isSet(prefs))
        val hide = s.v<CompoundButton>(R.id.hideAdultSwitch)
        // Turning the hiding off asks for the PIN, so four wrong tries leave the switch and the
        // stored flag on.
        hide.performClick()
        repeat(4) { pinDialog("0000") }
        assertTrue(hide.isChecked && prefs.getBoolean("hide_adult", true))
        // The fifth wrong try shows the 60-second lockout text and disables OK.
        val d = pinDialog("0000")
        assertTrue(d.window!!.decorView.all().any { it is TextView && it.text.toString() == "Te veel pogingen. Probeer het over 60 seconden opnieuw." })
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // The countdown runs down with the clock; afterwards the right PIN turns hiding off.
        prefs.edit().putLong(ParentalPin.KEY_LOCKED_UNTIL, System.currentTimeMillis() - 1).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        pinDialog("1234")
        assertFalse(hide.isChecked || prefs.getBoolean("hide_adult", true))
    }

    @Test fun sortAndCastChoice() {
        val s = open()
        // The sort switch stores sort_az. After one click on the cast switch, isOwn is false.
        s.v<View>(R.id.sortAzSwitch).performClick()
        assertTrue(prefs.getBoolean("sort_az", false))
        s.v<View>(R.id.castOwnSwitch).performClick()
        assertFalse(CastReceiverChoice.isOwn(ctx))
    }

    /**
     * Swaps in LoopbackLan for LinkReceiveNet's LAN address. Instrumenting that class is what lets
     * the shadow take effect.
     */
    @Test @Config(shadows = [LoopbackLan::class], instrumentedPackages = ["com.welvivel.app.LinkReceiveNet"])
    fun tvGetsTheLinkFromThePhone() {
        resetTv()
        // Reporting the leanback feature makes the screen treat the device as a TV and show the
        // link button.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val s = open()
        s.v<View>(R.id.linkPhoneButton).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // The link button starts LinkFromPhoneActivity for a result, and that activity is built
        // from the same Intent.
        val req = shadowOf(s).nextStartedActivityForResult
        val lc = Robolectric.buildActivity(LinkFromPhoneActivity::class.java, req.intent).setup()
        val link = lc.get()
        val address = link.v<TextView>(R.id.addressText).text.toString()
        // The address is the loopback host on port 8470 plus a six-character code drawn from A–Z
        // and 2–9.
        assertTrue(address.matches(Regex("http://127\\.0\\.0\\.1:8470/[A-Z2-9]{6}")))
        // Polls until the local server answers with a form that has a url field.
        waitFor { runCatching { URL(address).readText() }.getOrNull()?.contains("name=\"url\"") == true }
        val post = (URL(address).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The form body starts with +, an encoded space, so the received link has to be
            // trimmed to match what is saved.
            outputStream.write("url=+http%3A%2F%2Fpanel.example.test%2Fget.php%3Fusername%3Du%26password%3Dp".toByteArray())
        }
        assertTrue(post.inputStream.reader().readText().contains(link.getString(R.string.link_phone_page_ok)))
        waitFor { shadowOf(link).resultCode == Activity.RESULT_OK }
        // After sending RESULT_OK the activity finishes within the 1.5 s that are idled here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(link.isFinishing)
        // Passing the result back to Settings is what stores the URL.
        shadowOf(s).receiveResult(req.intent, shadowOf(link).resultCode, shadowOf(link).resultIntent)
        assertEquals("http://panel.example.test/get.php?username=u&password=p", prefs.getString("playlist_url", null))
        lc.destroy()
    }

    /**
     * TvMode is an object, so reflection can null its cached field and force the next check to
     * recompute.
     */
    private fun resetTv() = TvMode::class.java.getDeclaredField("cached").run { isAccessible = true; set(TvMode, null) }
}

/** The test machine's network has no private LAN address: the phone reaches the TV on 127.0.0.1. */
@Implements(LinkReceiveNet::class)
class LoopbackLan {
    @Implementation fun lanAddress(): String? = "127.0.0.1"
}
