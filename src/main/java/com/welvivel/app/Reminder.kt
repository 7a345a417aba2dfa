package com.welvivel.app

/** Een geplande programmaherinnering. */
data class Reminder(
    val id: String,            // streamKey@startEpoch
    val streamKey: String,     // StreamKey.of(url)
    val channelUrl: String,    // echte url
    val channelName: String,
    val channelLogo: String?,
    val channelGroup: String?,
    val title: String,         // programmatitel
    val startEpoch: Long       // uitzend-starttijd, seconden
)
