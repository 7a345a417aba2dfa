/*
 * Builds the Cast configuration the SDK requests through OptionsProvider: notification options are
 * nested into media options, which go into the final CastOptions. The receiver app id is read from
 * CastReceiverChoice on each call, and PlayerActivity serves as both the notification's tap target
 * and the expanded controller.
 */
package com.welvivel.app

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Cast-configuratie: receiver uit [CastReceiverChoice], notificatie en uitgebreide
 * bediening via [PlayerActivity].
 */
class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        // The notification's skip actions move playback by SKIP_MS, so 30 000 ms, or 30 seconds,
        // per press.
        val notificationOptions = NotificationOptions.Builder()
            .setNotificationActionsProvider(PlayerCastNotificationActions(context))
            .setSkipStepMs(SKIP_MS)
            .setTargetActivityClassName(PlayerActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setMediaSessionEnabled(true)
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(PlayerActivity::class.java.name)
            .build()

        // With these flags, the SDK tries to resume a saved session and reconnect after
        // interruptions.
        return CastOptions.Builder()
            .setReceiverApplicationId(CastReceiverChoice.appId(context))
            .setCastMediaOptions(mediaOptions)
            .setEnableReconnectionService(true)
            .setResumeSavedSession(true)
            .build()
    }

    /**
     * Null adds no extra session providers.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    private companion object {
        const val SKIP_MS = 30_000L
    }
}
