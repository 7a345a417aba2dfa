package com.welvivel.app

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TroubleshootTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots per process; each test has a fresh cache dir. */
    @Before fun freshFileProviderRoots() {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        AppLog.init(ctx)
    }

    /** Opens [cls] the way Settings does: a plain intent. */
    private fun <A : Activity> open(cls: Class<A>): A =
        Robolectric.buildActivity(cls, Intent(ctx, cls)).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Clicks [id], then the confirm dialog's OK. */
    private fun clickConfirmed(a: Activity, id: Int) {
        a.findViewById<Button>(id).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shared file behind the chooser [a] started. */
    private fun sharedText(a: Activity): String {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return File(File(ctx.cacheDir, "exports"), uri.lastPathSegment!!).readText()
    }

    @Test fun logScreenShowsSharesAndClears() {
        AppLog.i("Player", "buffer leeg")
        val a = open(LogActivity::class.java)
        assertTrue(text(a, R.id.logView).contains("I/Player buffer leeg"))
        a.findViewById<Button>(R.id.shareButton).performClick()
        assertTrue(sharedText(a).contains("I/Player buffer leeg"))
        clickConfirmed(a, R.id.clearButton)
        assertFalse(text(a, R.id.logView).contains("buffer leeg"))
    }

    @Test fun streamDiagnosticsShowsReportsNewestFirstAndShares() {
        StreamHistory.append(ctx, "===== #1 Nieuws 24 HD\nstalls=3")
        StreamHistory.append(ctx, "===== #2 Voetbal TV\nstalls=0")
        AppLog.i("Stream", "segment te laat")
        AppLog.i("PlayerActivity", "geopend")
        val a = open(StreamDiagnosticsActivity::class.java)
        val shown = text(a, R.id.diagView)
        assertTrue(shown.indexOf("#2 Voetbal TV") in 0 until shown.indexOf("#1 Nieuws 24 HD"))
        assertTrue(shown.contains("I/Stream segment te laat"))
        assertFalse(shown.contains("geopend"))
        a.findViewById<Button>(R.id.diagShare).performClick()
        assertTrue(sharedText(a).contains("stalls=3"))
        clickConfirmed(a, R.id.diagClear)
        assertTrue(text(a, R.id.diagView).contains(a.getString(R.string.stream_diag_empty)))
    }
}
