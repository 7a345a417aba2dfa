package com.welvivel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address

/**
 * IPv4-adres van de telefoon op het lokale netwerk: eerst het actieve
 * wifi/ethernet-netwerk, dan elk ander wifi/ethernet-netwerk, anders het
 * actieve netwerk (dan niet als LAN gemarkeerd).
 */
fun lanAddress(context: Context): LanAddress? {
  // Any Throwable from the system calls yields null, the same as having no address.
  try {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null

    // Eerste bruikbare IPv4 (geen loopback of link-local) van een netwerk.
    fun ipv4Of(network: Network?, lan: Boolean): LanAddress? {
      if (network == null) return null
      val props = cm.getLinkProperties(network) ?: return null
      // Only the first matching address of a network is used, and IPv6 addresses are always
      // skipped.
      val linkAddress = props.linkAddresses.firstOrNull {
        val a = it.address
        a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress
      } ?: return null
      val ip = linkAddress.address.hostAddress ?: return null
      return LanAddress(ip, linkAddress.prefixLength, lan)
    }

    // Wifi of ethernet.
    fun isLan(network: Network): Boolean {
      val caps = cm.getNetworkCapabilities(network) ?: return false
      return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    val active = cm.activeNetwork
    // The active network is tried first, then any LAN network (the active one may be checked
    // again), then the active network with lan=false, e.g. mobile data.
    return (if (active != null && isLan(active)) ipv4Of(active, true) else null)
      ?: cm.allNetworks.filter { isLan(it) }.firstNotNullOfOrNull { ipv4Of(it, true) }
      ?: ipv4Of(active, false)
  } catch (e: Throwable) {
    return null
  }
}

/** Het LAN-IPv4-adres; wordt meteen als eigen relay-adres onthouden. */
fun localIpv4(context: Context): String? {
  val ip = lanAddress(context)?.ip
  // Each lookup registers the address so isRelayUrl recognises URLs built with it; null or blank
  // is ignored.
  CastRelays.noteOwnIp(ip)
  return ip
}
