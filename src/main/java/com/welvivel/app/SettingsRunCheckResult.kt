package com.welvivel.app

/**
 * The online test is passed as a lambda, not as its current value.
 */
class SettingsRunCheckResult(private val url: String, private val settings: SettingsActivity) { fun run() = PlaylistCheck.run(url, { settings.isOnline() }) }
