package com.welvivel.app

import android.app.Activity
import android.content.Intent

/**
 * Laat de gebruiker een ontgrendelcode aanvragen via een deelvenster.
 */
object UnlockRequest {

    /**
     * Moet de code handmatig aangevraagd worden? Dat is zo zolang [License.UNLOCK_API] leeg is.
     */
    fun requestMode(): Boolean = License.UNLOCK_API.isBlank()

    /**
     * Opent een deelvenster om de ontgrendelcode aan te vragen, met de apparaatcode in de tekst.
     * Lukt dat niet, dan volgt een melding.
     */
    fun open(activity: Activity) {
        // The device code goes into the message body, so the recipient can issue a code for this
        // device.
        val body = activity.getString(R.string.home_unlock_request_text, License.deviceCode(activity))
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.home_unlock_request_subject))
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
            // The chooser is always shown, even if the user set a default app for sharing text.
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.home_unlock_request_chooser)))
            AppLog.i("Lic", "Ontgrendelcode aanvragen: deelvenster geopend")
        } catch (e: Throwable) {
            AppLog.w("Lic", "Ontgrendelcode aanvragen mislukt: ${e.javaClass.simpleName}")
            Snack.show(activity, activity.getString(R.string.home_unlock_request_failed), isError = true)
        }
    }
}
