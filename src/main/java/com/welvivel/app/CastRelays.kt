package com.welvivel.app

import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Herkent URL's die al naar onze eigen relay wijzen, zodat die niet nog eens
 * door de relay gestuurd worden.
 */
object CastRelays {

  /** Eigen adressen van de relay: loopback, plus het LAN-adres zodra dat bekend is. */
  private val knownHosts = CopyOnWriteArraySet(listOf("127.0.0.1", "localhost"))

  /**
   * Hosts are only ever added, so an earlier LAN address keeps matching after a network change.
   */
  internal fun noteOwnIp(ip: String?) { if (!ip.isNullOrBlank()) knownHosts.add(ip) }

  fun isRelayUrl(url: String?): Boolean = isRelayUrl(url, knownHosts)

  fun isRelayUrl(url: String?, ownHosts: Collection<String>): Boolean {
    if (url.isNullOrBlank()) return false
    return try {
      val u = URI(url)
      // A URI without a host returns false, and a parse error is caught below and also returns
      // false.
      val host = u.host ?: return false
      // Alleen http op een van de relaypoorten telt.
      val onRelayPort = u.scheme?.lowercase() == "http" &&
          u.port in CastRelay.DEFAULT_PORTS
      onRelayPort && (host == "127.0.0.1" ||
          ownHosts.any { it.equals(host, ignoreCase = true) })
    } catch (e: Throwable) { false }
  }

  val instance: CastRelay by lazy { CastRelay() }
}
