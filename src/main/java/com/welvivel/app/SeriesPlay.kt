/*
 * Pairs an episode with how playback begins: resume, next or start.
 */
package com.welvivel.app

data class SeriesPlay(val kind: Kind, val episode: Episode) {
    enum class Kind { RESUME, NEXT, START }
}
