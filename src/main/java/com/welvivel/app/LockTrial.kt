package com.welvivel.app

import kotlin.ranges.coerceIn

/** Proefperiode van [TRIAL_DAYS] dagen. Puur zodat het dag-getal testbaar blijft. */
object LockTrial {

    /** De lengte van de proefperiode, in dagen. */
    const val TRIAL_DAYS = 7

    /**
     * "Dag X van 7", uit het aantal resterende dagen.
     *
     * Restant 7 → 1, 6 → 2, …, 1 → 7; 0 of minder blijft op 7, meer dan 7 op 1. Dat volgt uit
     * `TRIAL_DAYS - restant + 1`, geklemd op `1 .. TRIAL_DAYS`.
     */
    fun dayOf(daysLeft: Long): Int =
        (TRIAL_DAYS + 1 - daysLeft.toInt()).coerceIn(1, TRIAL_DAYS)
}
