package com.welvivel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.security.SecureRandom

/**
 * De ontvangkant van "Link vanaf de telefoon": toont een QR-code en wacht tot de
 * lijst-link op het scherm komt, zodra de telefoon hem naar deze tv stuurt.
 */
class LinkFromPhoneActivity : AppCompatActivity() {

    /**
     * Set right after start; stays null when no wifi address was found, so onDestroy then has
     * nothing to stop.
     */
    private var receiver: LinkReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_phone)
        // Het scherm aan houden zolang er op de link gewacht wordt.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AppLog.i("Link", "Tv: scherm 'link vanaf de telefoon' geopend")

        findViewById<Button>(R.id.closeButton).setOnClickListener {
            finish()
        }
        // Terug met het verzoek om het invulformulier te openen.
        findViewById<Button>(R.id.typeHereButton).setOnClickListener {
            // RESULT_CANCELED with EXTRA_OPEN_FORM set lets the caller tell this button apart from
            // the close button, which finishes without setting any result.
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_OPEN_FORM, true))
            finish()
        }

        val lan = LinkReceiveNet.lanAddress()
        // Without a site-local IPv4 address the phone has nothing to reach, so the QR code and
        // address are hidden, a no-wifi message is shown and no receiver is started.
        if (lan == null) {
            findViewById<TextView>(R.id.statusText).text = getString(R.string.link_phone_no_wifi)
            findViewById<View>(R.id.qrBox).visibility = View.GONE
            findViewById<TextView>(R.id.addressText).visibility = View.GONE
            AppLog.w("Link", "Tv: geen wifi-adres gevonden voor de link-ontvanger")
            return
        }

        val token = LinkReceiveText.token(SecureRandom())
        val url = "http://$lan:$PORT/$token"
        try {
            // If QR encoding throws, it is only logged, and the address text below still lets the
            // user type the URL by hand.
            findViewById<ImageView>(R.id.qrImage).setImageBitmap(qrBitmap(url, 512))
        } catch (e: Throwable) {
            AppLog.w("Link", "Tv: QR maken mislukt: ${e.javaClass.simpleName}")
        }
        findViewById<TextView>(R.id.addressText).text = url
        findViewById<TextView>(R.id.statusText).text = getString(R.string.link_phone_waiting)
        AppLog.i("Link", "Tv: link-ontvanger luistert op poort $PORT (adres getoond op het scherm)")

        // The form page and both reply pages are built here with localized strings and handed to
        // the receiver as finished HTML.
        val pagina = pageHtml(token)
        val htmlOk = resultHtml(getString(R.string.link_phone_page_ok))
        val htmlMis = resultHtml(getString(R.string.link_phone_page_bad))
        val r = LinkReceiver(
            port = PORT,
            token = token,
            page = pagina,
            okPage = htmlOk,
            badPage = htmlMis,
            onLink = { ontvangen ->
                // De webserver zit op een andere thread; we gaan terug naar de schermthread.
                AppLog.i("Link", "Tv: playlist-link ontvangen van de telefoon (${AppLog.sanitizeUrl(ontvangen)})")
                runOnUiThread {
                    findViewById<TextView>(R.id.statusText).text =
                        getString(R.string.link_phone_received)
                    setResult(RESULT_OK, Intent().putExtra(RESULT_URL, ontvangen))
                    // The 1.4-second delay keeps the "received" status visible before finish
                    // delivers RESULT_URL to the caller.
                    Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1400L)
                }
            },
            onStopped = { fout ->
                if (fout != null) AppLog.w("Link", "Tv: link-ontvanger gestopt ($fout)")
            }
        )
        r.start()
        receiver = r
    }

    override fun onDestroy() {
        // Stops the listener so it does not outlive the screen; null-safe for the no-wifi case.
        receiver?.stop()
        receiver = null
        super.onDestroy()
    }

    private fun qrBitmap(content: String, size: Int): Bitmap {
        val hints = mapOf(EncodeHintType.MARGIN to 1)
        // A margin of 1 gives a narrower quiet zone than the library default, so more of the 512
        // pixels go to the code itself.
        val bits = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bitmap = Bitmap.createBitmap(bits.width, bits.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until bits.height) {
            for (x in 0 until bits.width) {
                // Set modules are drawn in the page's dark background color and all others in
                // white.
                bitmap.setPixel(x, y, if (bits[x, y]) 0xFF0F1115.toInt() else Color.WHITE)
            }
        }
        return bitmap
    }

    /**
     * The form posts its url field to /<token>, the same path as the QR address, and that field
     * name matches what LinkReceiveText.extract reads from urlencoded bodies.
     */
    private fun pageHtml(token: String) = """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <title>WelviVel</title><style>
        body{background:#0F1115;color:#ECEFF1;font-family:system-ui,-apple-system,"Segoe UI",Roboto,sans-serif;margin:0;padding:28px 20px}
        h1{font-size:21px;margin:0 0 10px}
        p{color:#90A4AE;font-size:15px;line-height:1.5;margin:0 0 18px}
        input{width:100%;box-sizing:border-box;background:#1A1D23;color:#ECEFF1;border:1px solid #2A2F38;border-radius:12px;padding:15px;font-size:16px}
        button{width:100%;margin-top:16px;background:#4FC3F7;color:#0F1115;border:0;border-radius:12px;padding:16px;font-size:16px;font-weight:700}
        </style></head><body>
        <h1>${getString(R.string.link_phone_page_title)}</h1>
        <p>${getString(R.string.link_phone_page_hint)}</p>
        <form method="post" action="/$token">
        <input name="url" inputmode="url" autocapitalize="off" autocorrect="off" spellcheck="false" placeholder="http://…" autofocus>
        <button type="submit">${getString(R.string.link_phone_page_send)}</button>
        </form></body></html>
    """.trimIndent()

    /**
     * A single centered heading, used for both the ok and the bad reply.
     */
    private fun resultHtml(bericht: String) = """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <title>WelviVel</title><style>
        body{background:#0F1115;color:#ECEFF1;font-family:system-ui,-apple-system,"Segoe UI",Roboto,sans-serif;margin:0;padding:40px 22px;text-align:center}
        h1{font-size:20px;font-weight:600;line-height:1.5}
        </style></head><body><h1>$bericht</h1></body></html>
    """.trimIndent()

    companion object {
        const val RESULT_URL = "playlist_url"
        const val EXTRA_OPEN_FORM = "open_form"
        // A fixed port, used both in the shown URL and for the receiver, so the phone always
        // connects to where the receiver listens.
        private const val PORT = 8470
    }
}
