package com.welvivel.app

/**
 * Wanneer mag het Cast-kanaal aan een cast-sessie worden gekoppeld? Wanneer er nog geen
 * koppeling is, of wanneer een bekende sessie een andere is dan de laatst gekoppelde.
 */
class PlayerCastGate {
    private var attachedId: String? = null
    val sessionId: String? get() = attachedId

    /**
     * Without a link, always attach. With a link, only a known id that differs re-attaches, so a
     * null id keeps the current link.
     */
    fun shouldAttach(id: String?, attached: Boolean): Boolean =
        !attached || (id != null && id != attachedId)

    fun attached(id: String?) { attachedId = id }
    fun reset() { attachedId = null }
}
