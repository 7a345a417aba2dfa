package com.welvivel.app

/**
 * Debounce voor zapbewegingen: [request] laadt pas als er [delayMs] lang geen nieuw verzoek
 * is gekomen, [now] laadt meteen.
 */
class PlayerZapDebouncer(
  private val scheduler: Scheduler,
  private val delayMs: Long = PlayerLogic.ZAP_DEBOUNCE_MS,
  private val onLoad: (Int) -> Unit
) {

  /** Plant en annuleert de uitgestelde load. */
  interface Scheduler {
    fun post(delayMs: Long, task: Runnable)
    fun cancel(task: Runnable)
  }

  var pendingIndex: Int? = null
    private set

  private val task = Runnable {
    // The index is read when the task runs. After now or cancel it is null, so a late run loads
    // nothing.
    pendingIndex?.let {
      pendingIndex = null
      onLoad(it)
    }
  }


  /** Een zapstap, die het laden uitstelt tot er rust is. */
  fun request(index: Int) {
    pendingIndex = index
    // Each request restarts the wait. Requests at 0, 300 and 600 ms give one load at 1000 ms, with
    // the last index.
    scheduler.cancel(task)
    scheduler.post(delayMs, task)
  }


  /** Een directe keuze: een geplande load vervalt en [index] wordt meteen geladen. */
  fun now(index: Int) {
    scheduler.cancel(task)
    pendingIndex = null
    onLoad(index)
  }


  /** Een geplande load laten vallen. */
  fun cancel() {
    scheduler.cancel(task)
    pendingIndex = null
  }
}
