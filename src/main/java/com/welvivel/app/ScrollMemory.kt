package com.welvivel.app

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Onthoudt en herstelt hoe ver een lijst was afgescrold.
 *
 * Bewaart de eerste zichtbare positie samen met de offset. Een bewaarde positie die buiten
 * de actuele lijst valt wordt niet hersteld.
 *
 * Gebruik in `onSaveInstanceState` → [save]; bij herstel [load] (leest uit de saved bundle)
 * en na het laden van de items [apply]. Geef een unieke [key] per lijst zodat posities
 * elkaar niet overschrijven.
 */
class ScrollMemory(private val key: String) {

    /**
     * NO_POSITION (-1) means nothing is pending, and apply then returns false.
     */
    private var pendingPosition = RecyclerView.NO_POSITION
    private var pendingOffset = 0

    /** Bewaart de eerste zichtbare positie en hoe ver die onder de lijsttop staat. */
    fun save(outState: Bundle, list: RecyclerView) {
        val lm = list.layoutManager as? LinearLayoutManager ?: return
        // This is NO_POSITION for an empty list, in which case the offset is stored as 0.
        val pos = lm.findFirstVisibleItemPosition()
        outState.putInt("${key}_pos", pos)
        // top is negative when the first item is partly scrolled off. scrollToPositionWithOffset
        // restores that same shift.
        outState.putInt("${key}_off", if (pos >= 0) (lm.findViewByPosition(pos)?.top ?: 0) else 0)
    }

    /** Leest de bewaarde positie, om later in [apply] te herstellen. */
    fun load(state: Bundle) {
        pendingPosition = state.getInt("${key}_pos", RecyclerView.NO_POSITION)
        pendingOffset = state.getInt("${key}_off", 0)
    }

    /**
     * Scrollt de lijst naar de bewaarde positie en wist die. Een lege lijst laat de positie
     * staan voor een volgende beurt; een positie buiten de lijst wordt gewist zonder te
     * scrollen. Geeft `true` terug alleen als er echt gescrolld is.
     */
    fun apply(list: RecyclerView): Boolean {
        val pos = pendingPosition
        if (pos < 0) return false
        val lm = list.layoutManager as? LinearLayoutManager ?: return false
        val count = list.adapter?.itemCount ?: 0
        // The pending position is kept while the adapter is still empty, so a later apply after
        // loading can use it.
        if (count == 0) return false
        // Cleared before the range check so an out-of-range position is not retried.
        pendingPosition = RecyclerView.NO_POSITION
        if (pos >= count) return false
        lm.scrollToPositionWithOffset(pos, pendingOffset)
        return true
    }
}
