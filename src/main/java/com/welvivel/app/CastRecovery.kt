package com.welvivel.app

/**
 * Cast-recovery: laadt de stream opnieuw als de ontvanger IDLE werd zonder
 * dat de stream afliep of de gebruiker stopte.
 *
 * Pure logica, zonder Android/CAF.
 */
object CastRecovery {

  // Cast MediaStatus-waarden (constanten, geen Android-afhankelijkheid).
  const val PLAYER_STATE_IDLE = 1
  /**
   * Idle reasons are a separate code set from player states, so sharing the value 1 with
   * PLAYER_STATE_IDLE is no clash.
   */
  const val IDLE_REASON_FINISHED = 1
  const val IDLE_REASON_CANCELED = 2

  /** De eerste pogingen sneller, daarna een langere tussenpauze. */
  internal const val FAST_ATTEMPTS = 4
  /**
   * Attempts 0 to 3 wait 120 000 ms (2 min) and attempt 4 onward wait 600 000 ms (10 min); a
   * negative count also gets the short wait.
   */
  internal const val MIN_INTERVAL_MS = 120_000L   // eerste vier pogingen
  internal const val SLOW_INTERVAL_MS = 600_000L  // daarna

  /**
   * Tussenpauze voor poging `attempts` (0-geïndexeerd): de eerste vier om de
   * twee minuten, daarna om de tien.
   */
  fun intervalMs(attempts: Int): Long =
    if (attempts < FAST_ATTEMPTS) MIN_INTERVAL_MS else SLOW_INTERVAL_MS

  /**
   * Reload bij IDLE, behalve als de stream afliep (FINISHED) of gestopt werd
   * (CANCELED), en pas als de tussenpauze voorbij is.
   */
  fun shouldReload(
    playerState: Int,
    idleReason: Int,
    sinceLastAttemptMs: Long,
    attempts: Int,
  ): Boolean =
    playerState == PLAYER_STATE_IDLE &&
      idleReason != IDLE_REASON_FINISHED &&   // stream liep af
      idleReason != IDLE_REASON_CANCELED &&   // gebruiker stopte de Cast
      sinceLastAttemptMs >= intervalMs(attempts)
}
