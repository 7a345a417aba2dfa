package com.welvivel.app

/**
 * In-memory handoff of the last live channel key for the Home shortcut.
 * @Volatile since it is written and read from different threads.
 */
object HomeLastLiveShortcut {
    /**
     * Readers see the latest write, but read-then-write sequences are not atomic.
     */
    @Volatile
    var lastKey: String? = null
}
