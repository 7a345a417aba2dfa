/*
 * Builds the PlayerActivity intent from a channel list, putting the selected channel's fields and
 * the series data into extras. It also stores the list in ChannelStore.visible. open and showCast
 * close PiP first.
 */
package com.welvivel.app

import android.content.Context
import android.content.Intent

/**
 * Bouwt en start het Intent voor [PlayerActivity] vanuit een kanaallijst.
 */
object PlayerLauncher {
    const val EXTRA_INDEX = "index"
    const val EXTRA_URL = "url"
    const val EXTRA_NAME = "name"
    const val EXTRA_GROUP = "group"
    const val EXTRA_LOGO = "logo"
    const val EXTRA_SERIES_ID = "series_id"
    const val EXTRA_SERIES_NAME = "series_name"
    const val EXTRA_START_MS = "start_ms"

    /** Bouwt het player-Intent zonder te starten. */
    fun intent(
        context: Context,
        list: List<Channel>,
        index: Int,
        seriesId: String? = null,
        seriesName: String? = null,
        startMs: Long = -1L,
    ): Intent {
        // The index is clamped to the list; index 5 with three channels becomes 2, and an empty
        // list gives 0 with null channel fields.
        val safeIndex = index.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        // This overwrites the shared visible list even when the intent is only built and never
        // started.
        ChannelStore.visible = list
        val channel = list.getOrNull(safeIndex)
        return Intent(context, PlayerActivity::class.java)
            .putExtra(EXTRA_INDEX, safeIndex)
            .putExtra(EXTRA_URL, channel?.url)
            .putExtra(EXTRA_NAME, channel?.name)
            .putExtra(EXTRA_GROUP, channel?.group)
            .putExtra(EXTRA_LOGO, channel?.logo)
            .putExtra(EXTRA_SERIES_ID, seriesId)
            .putExtra(EXTRA_SERIES_NAME, seriesName)
            .putExtra(EXTRA_START_MS, startMs)
    }

    fun open(
        context: Context,
        list: List<Channel>,
        index: Int,
        seriesId: String? = null,
        seriesName: String? = null,
        startMs: Long = -1L,
    ) {
        // An empty list starts nothing and leaves PiP and ChannelStore untouched.
        if (list.isEmpty()) return
        // PiP is closed before a new player activity is started.
        PlayerPip.sluit()
        context.startActivity(intent(context, list, index, seriesId, seriesName, startMs))
    }

    /** Intent voor de afspeler met de cast-weergave open. */
    fun showCast(context: Context): Intent {
        PlayerPip.sluit()
        // Only the show_cast flag is set; no channel extras are added.
        return Intent(context, PlayerActivity::class.java).putExtra("show_cast", true)
    }
}
