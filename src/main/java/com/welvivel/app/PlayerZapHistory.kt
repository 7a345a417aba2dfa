package com.welvivel.app

/** De zapgeschiedenis: de huidige en de vorige zender. */
class PlayerZapHistory {

  /** De index van de zender die nu speelt. */
  var current: Int = -1
    private set

  /** De index van de zender daarvóór. */
  var previous: Int = -1
    private set

  /** Naar [index] gaan; de huidige wordt de vorige. Dezelfde index verandert niets. */
  fun moveTo(index: Int) {
    // Repeating the same index keeps previous, so moveTo never makes previous equal current; -1
    // means none.
    if (index == current) return
    previous = current
    current = index
  }

  /** Opnieuw beginnen bij [index], zonder vorige zender. */
  fun reset(index: Int) {
    current = index
    previous = -1
  }
}
