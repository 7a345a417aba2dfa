package com.welvivel.app

/** IPv4-adres van de telefoon met zijn prefixlengte; [lan] = via wifi of ethernet. */
data class LanAddress(val ip: String, val prefixLength: Int, val lan: Boolean)
