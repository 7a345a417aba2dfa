package com.welvivel.app

import android.content.Context
import com.google.android.gms.cast.framework.CastContext

/**
 * Welke Cast-ontvanger: de standaardontvanger of de eigen ontvanger.
 * De keuze staat als één veld in de instellingen.
 */
object CastReceiverChoice {
  /**
   * Renaming this key makes earlier saved choices unreadable, so every user falls back to
   * DEFAULT_OWN.
   */
  const val PREF = "cast_own_receiver"

  /** Zonder eigen keuze van de gebruiker beginnen we op de eigen ontvanger. */
  const val DEFAULT_OWN = true

  fun isOwn(context: Context): Boolean =
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
      .getBoolean(PREF, DEFAULT_OWN)

  const val OWN_APP_ID = "YOUR_RECEIVER_APP_ID"   // eigen receiver

  /** Cast-app-id van de gekozen ontvanger; "CC1AD845" is de standaardontvanger. */
  fun appId(context: Context): String =
    if (isOwn(context)) OWN_APP_ID else "CC1AD845"

  /**
   * apply() updates the in-memory preferences at once, so appId(context) below already returns the
   * id for the new choice.
   */
  fun set(context: Context, own: Boolean) {
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
      .edit().putBoolean(PREF, own).apply()
    // Direct toepassen op de Cast-context; fouten daarbij negeren.
    runCatching { CastContext.getSharedInstance(context).setReceiverApplicationId(appId(context)) }
    AppLog.i("Cast", "Ontvanger gekozen: " + (if (own) "eigen ontvanger" else "standaardontvanger"))
  }

  /**
   * Een live-kanaal gaat alleen rechtstreeks als HLS naar de ontvanger
   * wanneer de eigen ontvanger gekozen is en de cast-URL HLS is.
   */
  fun directLive(own: Boolean, channelUrl: String): Boolean =
    own && channelUrl.contains("/live/") && Cast.isHls(Cast.castUrl(channelUrl))
}
