package com.welvivel.app

/**
 * Opzoektabel van de live-zenders op hun matchsleutel ([ChannelTwins.matchKey]), zodat de
 * tweelingen van een zender gevonden worden zonder telkens de volledige lijst door te lopen.
 * Zenders met een lege sleutel worden overgeslagen.
 */
class TwinIndex(list: List<Channel>) {

    /**
     * The groups are built once at construction, and later changes to the list are not reflected.
     * Non-live channels are never in any group.
     */
    private val byKey: Map<String, List<Channel>> = list
        .filter { ChannelTwins.isLive(it) }
        .groupBy { ChannelTwins.matchKey(it.name) }
        .filterKeys { it.isNotEmpty() }

    /** De tweelingen van [current], zoals [ChannelTwins.twins] ze uit de groep met dezelfde sleutel haalt. */
    fun twins(current: Channel): List<Channel> =
        byKey[ChannelTwins.matchKey(current.name)]?.let { ChannelTwins.twins(it, current) }.orEmpty()
}
