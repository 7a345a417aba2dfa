package com.welvivel.app

/** Bouwt (achtergrond-veilig) de zapper-lijst voor een gekozen zender. */
class LiveZapPicker(
    private val activity: HomeActivity,
    private val target: Channel
) {
    fun pick(): Pair<List<Channel>, Int> = try {
        activity.zapListFor(target)
    } catch (e: Throwable) {
        // If building the list fails, falls back to a single-channel list with the target at index
        // 0.
        listOf(target) to 0
    }
}
