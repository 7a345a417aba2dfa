/*
 * Lists the coarse cast states; the notification text is looked up by each state's ordinal, so the
 * order matters.
 */
package com.welvivel.app

/** Hoe het casten ervoor staat, grof genoeg voor de gebruiker; de reden staat in [CastPolicy.Detail]. */
object CastHealth {
    enum class State {
        PLAYING, PAUSED, BUFFERING, CONNECTING, RECOVERING, STOPPED, OTHER_APP, TV_UNREACHABLE, PHONE_UNREACHABLE
    }
}
