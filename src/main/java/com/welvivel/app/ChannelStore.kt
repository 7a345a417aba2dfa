package com.welvivel.app

/** In-memory session channel state: the full list in [all] and the
 *  currently shown list in [visible]. */
object ChannelStore {
    var all: List<Channel> = emptyList()
        set(value) {
            field = value
            // Register the new list with the EPG matchers in the background.
            if (value.isNotEmpty()) Thread {
                EpgSiblings.register(value)
                ExternalEpg.register(value)
            }.apply { isDaemon = true }.start()
        }
    var visible: List<Channel> = emptyList()
}
