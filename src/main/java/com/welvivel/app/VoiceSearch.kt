package com.welvivel.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.util.Locale

/**
 * Zoeken met stem in een tekstveld, via de spraakherkenning van het apparaat.
 *
 * Op tv en op apparaten zonder spraakherkenning blijft de knop verborgen. Het
 * resultaat wordt gewoon in het veld geplaatst.
 */
class VoiceSearch(private val activity: ComponentActivity) {

    /** Het veld waarin het resultaat komt, zie [attach]. */
    private var target: EditText? = null

    /**
     * This is registered at construction because registerForActivityResult must run before the
     * activity is started. Create VoiceSearch during activity setup.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val text = VoiceSearchText.bestMatch(
                res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ) ?: return@registerForActivityResult
            // If attach was never called, the result is dropped. Failures while filling the field
            // are logged, not thrown.
            target?.let {
                runCatching {
                    it.setText(text)
                    // The cursor moves to the end of the inserted text.
                    it.setSelection(it.text.length)
                    // Only the length is logged, not the spoken text.
                    AppLog.i("UI", "Zoeken met stem: ${text.length} tekens")
                }
                    .onFailure { e ->
                        AppLog.w("UI", "Stemresultaat invullen mislukt: ${e.javaClass.simpleName}")
                    }
            }
        }

    /**
     * Koppel de mic-knop aan een invoerveld. Op tv of zonder spraakherkenning blijft
     * de knop verborgen.
     */
    fun attach(input: EditText, button: View?) {
        // The target is set even when the button is missing or stays hidden.
        target = input
        if (button == null) return
        if (TvMode.isTv(activity) || !isAvailable()) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        // Ruimte aan het eind van het veld, zodat de knop de tekst niet overdekt.
        val extra = (96 * activity.resources.displayMetrics.density).toInt()
        input.setPaddingRelative(input.paddingStart, input.paddingTop, extra, input.paddingBottom)
        button.setOnClickListener { start() }
    }

    /** Is er een app die spraakherkenning kan? Faalt veilig. */
    fun isAvailable(): Boolean = try {
        activity.packageManager
            .queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
            .isNotEmpty()
    } catch (_: Throwable) {
        // Any failure of the query counts as no recognizer.
        false
    }

    private fun start() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.list_voice_prompt))
        // In de taal van de app.
        VoiceSearchText.languageTag(appLocale())?.let {
            // Both extras get the same tag, so the recognizer favours the app language.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, it)
        }
        try {
            launcher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.list_voice_unavailable, Toast.LENGTH_SHORT).show()
        } catch (t: Throwable) {
            AppLog.w("UI", "Zoeken met stem starten mislukt: ${t.javaClass.simpleName}")
            Toast.makeText(activity, R.string.list_voice_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /** De taal uit de configuratie van de app, anders de standaardtaal. */
    private fun appLocale(): Locale? = try {
        val list = activity.resources.configuration.locales
        // An empty locale list, or any failure reading it, falls back to the default locale.
        if (list.isEmpty) Locale.getDefault() else list[0]
    } catch (_: Throwable) {
        Locale.getDefault()
    }
}
