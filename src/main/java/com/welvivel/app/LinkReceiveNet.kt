package com.welvivel.app

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Het wifi-adres van deze tv zoeken, zodat de telefoon ernaartoe kan sturen.
 */
object LinkReceiveNet {

    /**
     * Het eerste lokale IPv4-adres van een actieve, niet-loopback netwerkkaart,
     * of null als er geen is.
     */
    fun lanAddress(): String? {
        return try {
            val adressen = Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
            // Only site-local IPv4 addresses count. A public or link-local address on an active
            // interface is skipped.
            adressen.firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress
        } catch (_: Throwable) {
            null
        }
    }
}
