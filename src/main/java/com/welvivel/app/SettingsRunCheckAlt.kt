package com.welvivel.app

/**
 * The online test is passed as a lambda, not as its current value.
 */
class SettingsRunCheckAlt(private val http: String, private val settings: SettingsActivity) { fun run() = PlaylistCheck.run(http, { settings.isOnline() }) }
