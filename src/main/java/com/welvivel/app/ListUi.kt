/*
 * Stateless helpers shared by the list, search and detail screens. They cover a connectivity
 * check, load-error text and the error panel on a ListStateView, search-field wiring, TV focus
 * handling, the Cast button and small text formatters. Nothing is kept between calls. The focus
 * helpers post a Runnable that reposts itself and keeps its attempt counter in the closure, so
 * every call starts its own count.
 */
package com.welvivel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import java.text.DateFormat
import java.util.Date

/** Gedeelde stukjes lijst-UI voor de lijst-, zoek- en detailschermen. */
object ListUi {

    /**
     * Forty tries at this interval give the start focus just under ten seconds: one immediate
     * attempt and then 39 delays of 250 ms.
     */
    private const val FOCUS_RETRY_MS = 250L
    private const val FOCUS_TRIES = 40

    /** Is er nu een internetverbinding? Onbekend telt als online. */
    fun isOnline(context: Context): Boolean =
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, missing capabilities or no internet capability all give false;
            // comparing with true turns the null from the safe calls into false.
            cm.getNetworkCapabilities(cm.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (e: Throwable) {
            // Any failure, such as a missing service that breaks the cast, reports online, so
            // callers treat an unknown state like a working connection.
            true
        }

    /** De melding bij een laadfout, met een datum als het account op een bekende dag verliep. */
    fun errorMessage(context: Context, err: XtreamException): String {
        val exp = err.expiresAt
        val res = ListErrors.messageRes(err.kind, exp != null)
        // Only an expired account with a known expiry date gets the date argument; expiresAt is
        // multiplied by 1000 to give the milliseconds Date expects, then formatted in the device's
        // long date style.
        return if (exp != null && err.kind == ListErrorKind.ACCOUNT_EXPIRED) {
            // expiresAt is in epoch seconds.
            context.getString(res, DateFormat.getDateInstance(DateFormat.LONG).format(Date(exp * 1000)))
        } else context.getString(res)
    }

    /**
     * Volledige foutweergave: bij een account-probleem een knop naar de instellingen,
     * anders "opnieuw proberen" met [retry].
     */
    fun showLoadError(activity: Activity, state: ListStateView, err: XtreamException, retry: () -> Unit) {
        // The label and the action are picked from the same flag, so a settings label never
        // triggers a retry and a retry label never opens the settings.
        val toSettings = ListErrors.wantsSettings(err.kind)
        state.showMessage(
            message = errorMessage(activity, err),
            actionLabel = activity.getString(if (toSettings) R.string.list_open_settings else R.string.common_retry),
            onAction = if (toSettings) ({ openSettings(activity) }) else retry,
        )
    }

    fun openSettings(context: Context) {
        context.startActivity(Intent(context, SettingsActivity::class.java))
    }

    /** Zoekveld: [onQuery] krijgt de getrimde tekst; [clear] maakt het veld leeg. */
    fun setupSearch(input: EditText, clear: View?, onQuery: (String) -> Unit) {
        // The clear button is set right away, so a field that already holds restored text shows it
        // before any typing.
        clear?.visibility = if (input.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Emptying the field fires the text watcher below, which hides the button again and sends
        // an empty query.
        clear?.setOnClickListener { input.setText("") }
        input.doAfterTextChanged { s ->
            clear?.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            // A null text becomes an empty query, and surrounding spaces are trimmed, so "  news "
            // is sent as "news".
            onQuery(s?.toString().orEmpty().trim())
        }
    }

    /** Toetsenbord sluiten zodra de gebruiker de lijst versleept. */
    fun hideKeyboardOnScroll(list: RecyclerView, input: EditText) {
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the start of a finger drag closes the keyboard; settling and programmatic
                // scrolls leave it open.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return
                val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(input.windowToken, 0)
            }
        })
    }

    /**
     * Beginfocus op tv: vraagt [target] om de view en zet er de focus op. Zolang die er nog
     * niet is (lijst nog niet opgemaakt) of het venster nog geen focus heeft, elke 250 ms
     * opnieuw, tot 40 keer.
     */
    fun tvStartFocus(activity: Activity, target: () -> View?) {
        val decor = activity.window?.decorView ?: return
        var attempts = 0
        decor.post(object : Runnable {
            override fun run() {
                // A finishing or destroyed activity ends the retry chain without touching focus.
                if (activity.isFinishing || activity.isDestroyed) return
                val v = target()
                // requestFocus is only tried once the window has focus, and a view that already
                // holds focus counts as done.
                val done = v != null && activity.hasWindowFocus() && (v.hasFocus() || v.requestFocus())
                // The same Runnable reposts itself; attempts counts every run, so there are at
                // most 40 runs in total.
                if (!done && ++attempts < FOCUS_TRIES) decor.postDelayed(this, FOCUS_RETRY_MS)
            }
        })
    }

    /** Op tv: komt de focus op de lijst zelf terecht, dan gaat die door naar de eerste rij. */
    fun tvForwardListFocus(list: RecyclerView) {
        if (!TvMode.isTv(list.context)) return
        // Replaces any earlier focus listener on the list. Children are tried in child order, and
        // the first focusable row that accepts focus ends the loop. With no such row, focus stays
        // on the list itself.
        list.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) return@setOnFocusChangeListener
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                if (row.isFocusable && row.requestFocus()) return@setOnFocusChangeListener
            }
        }
    }

    /** Scrolt naar [position] en zet de focus op die rij zodra die opgemaakt is. */
    fun focusRow(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        var attempts = 0
        list.post(object : Runnable {
            override fun run() {
                val row = list.findViewHolderForAdapterPosition(position)?.itemView
                // While the row is not yet laid out, the Runnable retries every 100 ms, for five
                // runs in total. After the fifth miss, row is null and nothing gets focus.
                if (row == null && ++attempts < 5) list.postDelayed(this, 100L) else row?.requestFocus()
            }
        })
    }

    /**
     * Cast-knop: verborgen op tv, anders gekoppeld aan de Cast-context met de eenmalige uitleg.
     * Zonder Cast (geen Play-services) verdwijnt de knop stil.
     */
    fun setupCastButton(activity: AppCompatActivity, button: MediaRouteButton?) {
        button ?: return
        if (TvMode.hideCastButton(activity, button)) return
        // Asking for the shared CastContext first makes a missing Cast framework fail here; a
        // failure in any of the three steps hides the button.
        runCatching {
            CastContext.getSharedInstance(activity)
            CastButtonFactory.setUpMediaRouteButton(activity, button)
            CastIntro.attach(activity, button)
        }.onFailure { button.visibility = View.GONE }
    }

    /** Kijkstand per stream-sleutel; leeg als de opslag niet te lezen is. */
    fun watchSnapshot(context: Context): Map<String, WatchEntry> =
        runCatching { WatchStore(context).all().associateBy { it.key } }.getOrDefault(emptyMap())

    /** "credit · jaar · beoordeling", of null als er niets te tonen is. */
    fun metaLine(context: Context, credit: String?, year: Int?, rating: Double?): String? =
        listOfNotNull(
            credit?.takeIf { it.isNotBlank() },
            year?.toString(),
            rating?.let { context.getString(R.string.list_meta_rating, VodMeta.formatRating(it)) },
        ).joinToString(" · ").ifBlank { null }

    /** Speelduur als tekst: "45 min", "2 u" of "1 u 32 min". */
    fun duration(context: Context, minutes: Int): String {
        // For example, 92 minutes gives h 1 and m 32 and the hours-and-minutes string, 120 gives
        // the hours-only string, and 45 the minutes-only string. Zero minutes also falls in the
        // minutes-only branch.
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> context.getString(R.string.list_duration_min, m)
            m == 0 -> context.getString(R.string.list_duration_hours, h)
            else -> context.getString(R.string.list_duration_hours_min, h, m)
        }
    }
}
