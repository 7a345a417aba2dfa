package com.welvivel.app

/**
 * Per-groep beperking voor de globale zoekresultaten. Elke groep toont standaard alleen de
 * eerste [TOP] resultaten en biedt een “meer tonen” die de hele groep uitvouwt.
 */
object SearchGroups {

    /** Aantal resultaten per groep als deze niet is uitgevouwen. */
    const val TOP = 6

    /** Hoeveel resultaten van een groep zichtbaar zijn: alles bij uitvouwen, anders hooguit [TOP]. */
    fun visible(total: Int, expanded: Boolean): Int =
        if (expanded) total else minOf(total, TOP)

    /** Of er een “meer tonen”-control wordt aangeboden (enkel voor grote, ingeklapte groepen). */
    fun showMore(total: Int, expanded: Boolean): Boolean =
        !expanded && total > TOP
}
