package com.welvivel.app

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * De pure beslislogica van de probleemoplosser.
 *
 * Vertaalt de uitkomst van de controles naar een regel op het scherm en een regel in het
 * logboek, los van Android.
 */
object TroubleshootLogic {

    /** Hoe een controle staat, met label en symbool. */
    enum class Status(val labelRes: Int, val symbolRes: Int) {
        PENDING(R.string.trouble_status_pending, R.string.trouble_symbol_pending),
        BUSY(R.string.trouble_status_busy, R.string.trouble_symbol_busy),
        OK(R.string.trouble_status_ok, R.string.trouble_symbol_ok),
        WARN(R.string.trouble_status_warn, R.string.trouble_symbol_warn),
        FAIL(R.string.trouble_status_fail, R.string.trouble_symbol_fail),
        SKIPPED(R.string.trouble_status_skipped, R.string.trouble_symbol_skipped),
    }

    /** Eén oplossing als plek in het programma, met het label van de knop. */
    enum class Fix(val labelRes: Int) {
        NONE(0),
        WIFI_SETTINGS(R.string.trouble_fix_wifi),
        SETUP_PLAYLIST(R.string.trouble_fix_setup),
        EDIT_PLAYLIST(R.string.trouble_fix_edit),
        RELOAD_CHANNELS(R.string.trouble_fix_reload),
        NOTIFICATIONS(R.string.trouble_fix_notifications),
        BATTERY(R.string.trouble_fix_battery);
    }

    /** Wat de gebruiker op een regel ziet — een zin, een eventuele oplossing, en de status. */
    data class Verdict(
        val status: Status,
        /** De tekst-resource van de zin. */
        val textRes: Int,
        /** Optioneel een knop die bij dit verdict hoort. */
        val fix: Fix = Fix.NONE,
        /** Woorden die de zin moet invullen, bv. een datum. */
        val args: List<Any> = emptyList(),
        /** Wat alleen het logboek bewaart. */
        val log: String = "",
    )

    /** Time-out voor de teststream, in milliseconden. */
    const val STREAM_TIMEOUT_MS = 8_000

    /** De controles, met hun titel en hun naam in het verslag. */
    enum class Step(val titleRes: Int, val logName: String) {
        INTERNET(R.string.trouble_step_internet, "Internet"),
        PLAYLIST(R.string.trouble_step_playlist, "Playlist"),
        ACCOUNT(R.string.trouble_step_account, "Server en account"),
        CHANNELS(R.string.trouble_step_channels, "Zenderlijst"),
        STREAM(R.string.trouble_step_stream, "Teststream"),
        GUIDE(R.string.trouble_step_guide, "Programmagids"),
        NOTIFICATIONS(R.string.trouble_step_notifications, "Meldingen"),
        BATTERY(R.string.trouble_step_battery, "Batterij"),
        CAST(R.string.trouble_step_cast, "Chromecast"),
    }

    // --- netwerk ------------------------------------------------------------------------------

    /** De netwerk-situatie vertalen zoals het toestel die rapporteert. */
    fun internet(hasNetwork: Boolean, internet: Boolean, validated: Boolean, captive: Boolean): Verdict = when {
        !hasNetwork -> Verdict(Status.FAIL, R.string.trouble_internet_none, Fix.WIFI_SETTINGS, log = "geen netwerk")
        captive -> Verdict(Status.FAIL, R.string.trouble_internet_captive, Fix.WIFI_SETTINGS, log = "wifi-inlogpagina (captive portal)")
        !internet -> Verdict(Status.FAIL, R.string.trouble_internet_none, Fix.WIFI_SETTINGS, log = "netwerk zonder internet")
        !validated -> Verdict(Status.WARN, R.string.trouble_internet_unvalidated, Fix.WIFI_SETTINGS, log = "niet gevalideerd")
        else -> Verdict(Status.OK, R.string.trouble_internet_ok, log = "verbonden")
    }

    // --- playlist-vorm ------------------------------------------------------------------------

    /** Alleen de vorm van de playlist, zonder netwerk. */
    fun playlist(url: String?): Verdict {
        val u = PlaylistCheck.normalize(url.orEmpty())
        return when {
            u.isEmpty() -> Verdict(Status.FAIL, R.string.trouble_playlist_none, Fix.SETUP_PLAYLIST, log = "niet ingesteld")
            PlaylistCheck.formatProblem(u) != null -> Verdict(Status.FAIL, R.string.trouble_playlist_bad, Fix.EDIT_PLAYLIST, log = "ongeldige vorm")
            Xtream.detect(u) != null -> Verdict(Status.OK, R.string.trouble_playlist_ok_login, log = "ingesteld (Xtream)")
            else -> Verdict(Status.OK, R.string.trouble_playlist_ok_link, log = "ingesteld (m3u)")
        }
    }

    /** Is de opgeslagen playlist bruikbaar voor de volgende stappen? */
    fun hasUsablePlaylist(url: String?): Boolean =
        PlaylistCheck.normalize(url.orEmpty()).let { it.isNotEmpty() && PlaylistCheck.formatProblem(it) == null }

    /** Overgeslagen omdat er geen bruikbare playlist is. */
    fun skippedNoPlaylist(): Verdict =
        Verdict(Status.SKIPPED, R.string.trouble_skip_no_playlist, log = "overgeslagen: geen playlist")

    // --- server + account ---------------------------------------------------------------------

    /**
     * De uitkomst van de server-controle naar een zin en een status vertalen.
     * `null` is het timeout-geval: de controle gaf geen antwoord.
     */
    fun account(result: PlaylistCheck.Result?, nowSec: Long): Verdict {
        if (result == null) return Verdict(Status.FAIL, R.string.trouble_account_timeout, log = "geen antwoord (timeout)")
        val expires = result.expiresAtSec?.takeIf { it > 0 }
        val detail = "uitkomst=${result.outcome}" +
            (if (expires != null) " verloopt=$expires" else "") +
            " (${if (result.xtream) "Xtream" else ""})"
        return when (result.outcome) {
            PlaylistCheck.Outcome.OK -> when {
                !result.xtream -> Verdict(Status.OK, R.string.trouble_account_ok_m3u, log = detail)
                // Verloopt binnen een week: nog aan, maar een waarschuwing.
                expires != null && (expires - nowSec) < SOON_SEC ->
                    Verdict(Status.WARN, R.string.trouble_account_soon, args = listOf(DateArg(expires)), log = detail)
                expires != null ->
                    Verdict(Status.OK, R.string.trouble_account_ok_until, args = listOf(DateArg(expires)), log = detail)
                else -> Verdict(Status.OK, R.string.trouble_account_ok, log = detail)
            }
            PlaylistCheck.Outcome.EXPIRED ->
                if (expires != null) Verdict(Status.FAIL, R.string.trouble_account_expired_on, args = listOf(DateArg(expires)), log = detail)
                else Verdict(Status.FAIL, R.string.trouble_account_expired, log = detail)
            PlaylistCheck.Outcome.BAD_LOGIN -> Verdict(Status.FAIL, R.string.trouble_account_bad_login, Fix.EDIT_PLAYLIST, log = detail)
            PlaylistCheck.Outcome.INACTIVE -> Verdict(Status.FAIL, R.string.trouble_account_inactive, log = detail)
            PlaylistCheck.Outcome.UNREACHABLE -> Verdict(Status.FAIL, R.string.trouble_account_unreachable, log = detail)
            PlaylistCheck.Outcome.NO_INTERNET -> Verdict(Status.FAIL, R.string.trouble_account_no_internet, log = detail)
            PlaylistCheck.Outcome.NOT_PLAYLIST -> Verdict(Status.FAIL, R.string.trouble_account_not_playlist, Fix.EDIT_PLAYLIST, log = detail)
            PlaylistCheck.Outcome.EMPTY, PlaylistCheck.Outcome.NOT_HTTP -> Verdict(Status.FAIL, R.string.trouble_playlist_bad, Fix.EDIT_PLAYLIST, log = detail)
            PlaylistCheck.Outcome.UNEXPECTED -> Verdict(Status.WARN, R.string.trouble_account_unexpected, log = detail)
        }
    }

    /** Eén week in seconden. */
    private const val SOON_SEC = 7 * 24 * 3600L

    // --- zenderlijst --------------------------------------------------------------------------

    /** Hoeveel zenders in de cache staan — geen netwerk. */
    fun channels(count: Int?): Verdict =
        if (count != null && count > 0)
            Verdict(Status.OK, R.string.trouble_channels_ok, args = listOf(count), log = "zenders=$count")
        else
            Verdict(Status.WARN, R.string.trouble_channels_empty, Fix.RELOAD_CHANNELS, log = "zenders=${count ?: "geen cache"}")

    // --- teststream ---------------------------------------------------------------------------

    /** Het eerste adres met `/live/` erin, of `null`. */
    fun firstLiveUrl(urls: List<String>): String? = urls.firstOrNull { it.contains("/live/") }

    /**
     * Het adres waarmee de teststream werkt: het pad wordt aangepast, wat na het
     * scheidingsteken komt blijft staan.
     */
    fun streamTestUrl(url: String): String {
        val at = url.indexOfAny(charArrayOf('?', '#'))
        val base = if (at >= 0) url.substring(0, at) else url
        val rest = if (at >= 0) url.substring(at) else ""
        return if (base.endsWith(".ts", ignoreCase = true))
            base.dropLast(3) + ".m3u8" + rest
        else url
    }

    /** Begint dit antwoord als een playlist? */
    fun isPlaylistHead(head: String): Boolean =
        (head.trimStart('\ufeff', ' ', '\r', '\n', '\t').startsWith("#EXTM3U", ignoreCase = true))

    /** Het begin van het antwoord naar een proef-uitkomst vertalen. */
    fun probeFromHead(head: String): Probe =
        Probe(if (isPlaylistHead(head)) ProbeKind.PLAYLIST else ProbeKind.OTHER)

    /** Een fout van de proef vertalen: een "HTTP nnn"-melding geeft de code, anders timeout of netwerk. */
    fun probeFromError(t: Throwable): Probe {
        val code = Regex("^HTTP (\\d{3})").find(t.message ?: "")?.groupValues?.get(1)?.toIntOrNull()
        return when {
            code != null -> Probe(ProbeKind.HTTP, code)
            t is SocketTimeoutException -> Probe(ProbeKind.TIMEOUT)
            t is IOException -> Probe(ProbeKind.NETWORK)
            else -> Probe(ProbeKind.NETWORK)
        }
    }

    /** Er is geen live-zender om te proberen. */
    fun noChannelToTest(): Verdict =
        Verdict(Status.SKIPPED, R.string.trouble_stream_no_channel, log = "overgeslagen: geen live-zender")

    /** De stream-proef vertalen naar een zin en een status. */
    fun stream(probe: Probe?, channelName: String): Verdict = when (probe?.kind) {
        ProbeKind.PLAYLIST -> Verdict(Status.OK, R.string.trouble_stream_ok, args = listOf(channelName), log = "playlist ontvangen")
        // Iets anders dan een playlist betekent niet zeker dat de zender dood is.
        ProbeKind.OTHER -> Verdict(Status.WARN, R.string.trouble_stream_odd, log = "")
        ProbeKind.HTTP -> when {
            // Geweigerd of te veel verzoeken.
            HttpDetail.isWeigering(probe.code) || probe.code == 429 ->
                Verdict(Status.FAIL, R.string.trouble_stream_refused, log = "HTTP ${probe.code}")
            // Niet (meer) gevonden: de lijst opnieuw laden kan helpen.
            probe.code == 404 || probe.code == 410 ->
                Verdict(Status.FAIL, R.string.trouble_stream_missing, Fix.RELOAD_CHANNELS, log = "HTTP ${probe.code}")
            else -> Verdict(Status.FAIL, R.string.trouble_stream_http, args = listOf(probe.code), log = "HTTP ${probe.code}")
        }
        ProbeKind.TIMEOUT -> Verdict(Status.FAIL, R.string.trouble_stream_timeout, log = "timeout")
        ProbeKind.NETWORK -> Verdict(Status.FAIL, R.string.trouble_stream_unreachable, log = "netwerkfout")
        // Geen proef terug geldt als timeout.
        null -> Verdict(Status.FAIL, R.string.trouble_stream_timeout, log = "timeout")
    }

    /** Wat de stream-proef opleverde. */
    enum class ProbeKind { PLAYLIST, OTHER, HTTP, TIMEOUT, NETWORK }

    data class Probe(val kind: ProbeKind, val code: Int = 0)

    // --- programmagids ------------------------------------------------------------------------

    /** De gids-controle kan alleen met Xtream. */
    fun guideNotAvailable(): Verdict =
        Verdict(Status.SKIPPED, R.string.trouble_guide_no_xtream, log = "overgeslagen: geen Xtream")

    /** Het aantal gids-items vertalen — `null` is een mislukte proef, 0 een lege gids. */
    fun guide(entries: Int?, channelName: String): Verdict = when {
        entries == null ->
            Verdict(Status.WARN, R.string.trouble_guide_failed, log = "ophalen mislukt")
        entries <= 0 ->
            Verdict(Status.WARN, R.string.trouble_guide_empty, args = listOf(channelName), log = "items=0")
        else ->
            Verdict(Status.OK, R.string.trouble_guide_ok, args = listOf(channelName), log = "items=$entries")
    }

    // --- meldingen en batterij ------------------------------------------------------------------

    fun notifications(sdk: Int, permissionGranted: Boolean, enabled: Boolean): Verdict =
        if ((sdk >= 33 && !permissionGranted) || !enabled)
            Verdict(Status.WARN, R.string.trouble_notif_off, Fix.NOTIFICATIONS, log = "$sdk toestemming=$permissionGranted)")
        else Verdict(Status.OK, R.string.trouble_notif_ok, log = "")

    fun battery(ignoringOptimizations: Boolean): Verdict = if (ignoringOptimizations)
        Verdict(Status.OK, R.string.trouble_battery_ok, log = "achtergrond toegestaan")
    else
        Verdict(Status.WARN, R.string.trouble_battery_warn, Fix.BATTERY, log = "batterij-optimalisatie aan")

    // --- cast -----------------------------------------------------------------------------------

    /** Wat de Chromecast-scanner waarnam. */
    enum class CastSeen { UNAVAILABLE, NO_DEVICES, FOUND, CONNECTING, CONNECTED }

    /** Wat de scanner zag naar een zin en een status vertalen. */
    fun cast(seen: CastSeen): Verdict = when (seen) {
        CastSeen.UNAVAILABLE -> Verdict(Status.SKIPPED, R.string.trouble_cast_unavailable, log = "geen Cast-SDK")
        CastSeen.NO_DEVICES -> Verdict(Status.WARN, R.string.trouble_cast_none, log = "geen tv gevonden")
        CastSeen.FOUND -> Verdict(Status.OK, R.string.trouble_cast_found, log = "tv gevonden")
        CastSeen.CONNECTING -> Verdict(Status.OK, R.string.trouble_cast_connecting, log = "verbinden")
        CastSeen.CONNECTED -> Verdict(Status.OK, R.string.trouble_cast_connected, log = "verbonden")
    }

    // --- voortgang ------------------------------------------------------------------------------

    /** De stap loopt. */
    fun busy(): Verdict = Verdict(Status.BUSY, R.string.trouble_checking_step)

    /** De stap is nog niet aan de beurt. */
    fun pending(): Verdict = Verdict(Status.PENDING, R.string.trouble_waiting_step)

    /** De stap duurde te lang. */
    fun stepTimeout(): Verdict =
        Verdict(Status.WARN, R.string.trouble_step_timeout, log = "stap duurde te lang")

    /** De stap gaf een onverwachte fout; alleen de soort fout komt in het logboek. */
    fun stepError(t: Throwable): Verdict =
        Verdict(Status.WARN, R.string.trouble_step_error, log = "fout: ${t.javaClass.simpleName}")

    // --- score + verslag ------------------------------------------------------------------------

    /** Hoeveel problemen er zijn: WARN en FAIL tellen. */
    fun issueCount(verdicts: Collection<Verdict>): Int =
        verdicts.count { it.status == Status.WARN || it.status == Status.FAIL }

    /** Het verslag: één genummerde regel per stap, met status en logregel. */
    fun reportLines(results: List<Pair<Step, Verdict>>): List<String> =
        results.mapIndexed { i, (step, v) -> "${i + 1}. ${step.logName}: ${v.status} (${v.log.ifBlank { "-" }})" }

    /** Een vervaldatum die de zin invult. */
    data class DateArg(val epochSec: Long)
}
