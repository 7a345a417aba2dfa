package com.welvivel.app

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Regie voor de dubbels (dezelfde zender in een andere kwaliteit): de dubbelindex, de
 * keuzeknop, het automatisch overstappen (ook voor de tv) en de overstap zelf.
 *
 * De spelertoestand komt binnen via [currentChannel], [channels], [currentIndex],
 * [isCasting], [isFinishing], [isInPip], [kindNow] en [netOk].
 * [replaceChannels] en [zapTo] voeren de overstap uit; de ui-handler en [twinBanner] zijn
 * voor de melding na een automatische overstap.
 */
class PlayerTwinController(
  private val scope: CoroutineScope,
  private val ui: Handler,
  private val twinBanner: TextView,
  private val currentChannel: () -> Channel?,
  private val channels: () -> List<Channel>,
  private val replaceChannels: (List<Channel>) -> Unit,
  private val currentIndex: () -> Int,
  private val isCasting: () -> Boolean,
  private val isFinishing: () -> Boolean,
  private val isInPip: () -> Boolean,
  private val kindNow: () -> MediaKind,
  private val netOk: () -> Boolean,
  private val onAutoHerstel: (String) -> Unit,
  private val hideOverlays: () -> Unit,
  private val zapTo: (Int) -> Unit,
  private val stringTryTwin: (String) -> String,
  private val stringTwinSwitched: (String, String) -> String
) {

  /** Dubbelindex van de zap-lijst; `null` zolang hij nog niet is gebouwd. */
  private var twinIndexList: TwinIndex? = null
  private var twinIndexListSrc: List<Channel>? = null
  private var twinIndexAll: TwinIndex? = null
  private var twinIndexAllSrc: List<Channel>? = null
  private var twinIndexJob: Job? = null

  /** Stream-sleutels die in deze sessie al zijn geprobeerd. */
  private val twinTried = HashSet<String>()
  /** Aantal automatische overstappen per zender. */
  private val twinAutoSwitches = HashMap<String, Int>()

  /** De banner met de overstap verbergen. Geen wachtrij, een nieuwe overstap vervangt hem. */
  private val hideTwinBanner = Runnable { twinBanner.visibility = View.GONE }

  /**
   * De dubbelindex voor de zap-lijst en de volledige zenderlijst op de achtergrond bouwen,
   * tenzij beide lijsten niet zijn veranderd. De index van een ongewijzigde lijst wordt
   * hergebruikt; een lopende bouw wordt eerst geannuleerd.
   */
  fun prepareTwins() {
    try {
      val list = channels()
      val all = ChannelStore.all
      // Sources are compared by reference, so only a new list instance triggers a rebuild. An
      // index and its source are always stored together.
      if (list === twinIndexListSrc && all === twinIndexAllSrc) return

      val reuseList = if (list === twinIndexListSrc) twinIndexList else null
      val reuseAll = if (all === twinIndexAllSrc) twinIndexAll else null
      // A superseded build is cancelled so that it cannot overwrite the index of a newer list.
      twinIndexJob?.cancel()
      twinIndexJob = scope.launch {
        val built = withContext(Dispatchers.Default) {
          try {
            val listIndex = reuseList ?: TwinIndex(list)
            // When the zap list is the full list, one index serves both.
            val allIndex = reuseAll ?: if (all === list) listIndex else TwinIndex(all)
            Pair(listIndex, allIndex)
          } catch (t: Throwable) {
            // On failure the old indexes and sources stay in place, so the next call tries again.
            null
          }
        } ?: run {
          AppLog.w("Player", "Tweelingen opzoeken lukte niet; geen andere kwaliteit beschikbaar")
          return@launch
        }
        twinIndexList = built.first
        twinIndexListSrc = list
        twinIndexAll = built.second
        twinIndexAllSrc = all
      }
    } catch (t: Throwable) {
      AppLog.w("Player", "Tweelingen voorbereiden mislukt: ${t.javaClass.simpleName}")
    }
  }

  /**
   * Een dubbel van het huidige kanaal dat nog niet is geprobeerd, of `null`. Eerst uit de
   * zap-lijst, daarna uit de volledige zenderlijst. Zonder index wordt de zap-lijst alleen
   * direct doorzocht als die niet meer dan [TWIN_SYNC_LIMIT] kanalen heeft.
   */
  private fun untriedTwin(): Channel? {
    return try {
      val cur = currentChannel()
      val list = channels()
      if (cur == null || !ChannelTwins.isLive(cur)) return null

      // Without an index, a zap list above TWIN_SYNC_LIMIT gives no twins. The full list is only
      // searched through its index.
      val inOwn = twinIndexList?.twins(cur)
        ?: if (list.size <= TWIN_SYNC_LIMIT) ChannelTwins.twins(list, cur) else emptyList()
      // Streams are matched against twinTried by StreamKey, so URLs with the same key count as
      // one.
      inOwn.firstOrNull { StreamKey.of(it.url) !in twinTried }
        ?: twinIndexAll?.twins(cur)?.firstOrNull { StreamKey.of(it.url) !in twinTried }
    } catch (t: Throwable) {
      AppLog.w("Player", "Tweeling zoeken mislukt: ${t.javaClass.simpleName}")
      null
    }
  }

  /** De keuzeknop bijwerken: alleen zichtbaar als er een dubbel is om naartoe te gaan. */
  fun offerTwin(button: Button) {
    val twin =
      if (isCasting() || kindNow() !== MediaKind.LIVE) null else untriedTwin()
    // The tag carries the offered twin, or null when the button is hidden.
    button.tag = twin
    if (twin == null) {
      button.visibility = View.GONE
      return
    }
    button.text = stringTryTwin(twin.name)
    button.visibility = View.VISIBLE
  }

  /**
   * Automatisch naar een dubbel overstappen als het huidige live-kanaal niet werkt. Het
   * huidige kanaal telt als geprobeerd; per zender beperkt [ChannelTwins.autoSwitchAllowed]
   * het aantal automatische overstappen.
   */
  fun tryAutoTwin(reden: String): Boolean = try {
    val cur = currentChannel()
    if (cur == null || isCasting() || isFinishing() || !ChannelTwins.isLive(cur)) {
      false
    } else {
      // The current stream is marked as tried even if no switch follows, so a later search from
      // its twin does not offer it back.
      twinTried.add(StreamKey.of(cur.url))
      if (!netOk()) {
        false
      } else {
        // The count is kept per matchKey of the name, so all qualities of one station share it.
        val zender = ChannelTwins.matchKey(cur.name)
        val done = twinAutoSwitches[zender] ?: 0
        if (!ChannelTwins.autoSwitchAllowed(done)) {
          AppLog.i("Player", "Geen automatische wissel meer voor \"${cur.name}\" (al " +
            "${done}x gewisseld)")
          false
        } else {
          val twin = untriedTwin()
          if (twin == null) false else {
            // The switch is counted before it happens, so a failing switch still uses up an
            // attempt.
            twinAutoSwitches[zender] = done + 1
            AppLog.w("Player", "\"${cur.name}\" werkt niet ($reden); automatisch naar " +
              "\"${twin.name}\" (wissel ${done + 1}/${ChannelTwins.MAX_AUTO_SWITCHES})")
            onAutoHerstel("automatisch naar dezelfde zender in een andere kwaliteit: ${twin.name}")
            switchToTwin(twin, automatic = true)
            true
          }
        }
      }
    }
  } catch (t: Throwable) {
    AppLog.w("Player", "Automatisch overstappen mislukt: ${t.javaClass.simpleName}")
    false
  }

  /**
   * Terugval voor de tv: kan die het huidige live-kanaal niet afspelen, dan krijgt hij een
   * andere kwaliteit van dezelfde zender. Eén poging per kanaal.
   */
  fun tryCastTwin(): Boolean = try {
    val cur = currentChannel()
    if (cur == null || !isCasting() || isFinishing() || !ChannelTwins.isLive(cur)) {
      false
    } else {
      val key = StreamKey.of(cur.url)
      // twinTried is shared with tryAutoTwin, so a channel that is already marked there gets no tv
      // fallback.
      if (key in twinTried) false else {
        twinTried.add(key)
        val twin = untriedTwin()
        if (twin == null) {
          AppLog.w("Player", "Tv kan \"${cur.name}\" niet afspelen en er is geen andere " +
            "kwaliteit")
          false
        } else {
          AppLog.w("Player", "Tv kan \"${cur.name}\" niet afspelen; de tv krijgt " +
            "\"${twin.name}\"")
          onAutoHerstel("tv kan dit beeldformaat niet; automatisch naar ${twin.name}")
          switchToTwin(twin, automatic = true)
          true
        }
      }
    }
  } catch (t: Throwable) {
    AppLog.w("Player", "Overstappen voor de tv mislukt: ${t.javaClass.simpleName}")
    false
  }

  /**
   * Naar de dubbel gaan. Staat hij al in de zap-lijst, dan wordt er naartoe gezapt; zo niet,
   * dan neemt hij tijdelijk de plaats van het huidige kanaal in.
   */
  fun switchToTwin(twin: Channel, automatic: Boolean) {
    val cur = currentChannel() ?: return
    try {
      // Both streams are marked as tried so that the two cannot switch back and forth.
      twinTried.add(StreamKey.of(cur.url))
      twinTried.add(StreamKey.of(twin.url))
      hideOverlays()
      if (automatic) {
        showTwinBanner(stringTwinSwitched(cur.name, twin.name))
      } else {
        AppLog.i("Player", "Gebruiker kiest een andere kwaliteit: \"${cur.name}\" -> " +
          "\"${twin.name}\"")
      }
      val channelList = channels()
      // Matched on the exact URL, not on StreamKey.
      val i = channelList.indexOfFirst { it.url == twin.url }
      if (i >= 0) {
        zapTo(i)
        return
      }

      // Niet in de zap-lijst: de dubbel neemt de positie van het huidige kanaal over.
      val pos = currentIndex()
      // A copy is changed and handed over. A pos outside the list throws, and the switch ends in
      // the log below.
      replaceChannels(channelList.toMutableList().also { it[pos] = twin })
      AppLog.i("Player", "\"${twin.name}\" staat niet in de zap-lijst; neemt tijdelijk " +
        "positie ${pos + 1} in")
      zapTo(pos)
    } catch (t: Throwable) {
      AppLog.w("Player", "Overstappen naar \"${twin.name}\" mislukt: ${t.javaClass.simpleName}")
    }
  }

  /** De melding van de automatische overstap [TWIN_BANNER_MS] lang tonen, niet in PiP. */
  private fun showTwinBanner(text: String) {
    twinBanner.text = text
    // In PiP the text is still set and the hide is still scheduled.
    twinBanner.visibility = if (isInPip()) View.GONE else View.VISIBLE
    // A pending hide is dropped so that each new message stays for the full TWIN_BANNER_MS.
    ui.removeCallbacks(hideTwinBanner)
    ui.postDelayed(hideTwinBanner, TWIN_BANNER_MS)
  }

  companion object {
    /**
     * Zonder index worden lijsten met meer dan dit aantal kanalen niet direct doorzocht met
     * [ChannelTwins.twins].
     */
    private const val TWIN_SYNC_LIMIT = 2000

    /** Zo lang de melding van de automatische overstap in beeld blijft. */
    private const val TWIN_BANNER_MS = 5_000L
  }
}
