/*
 * Lets the user choose audio and subtitle tracks for a Media3 player and remembers the choices in
 * SharedPreferences. applyPreferences turns the stored languages into preferred languages in the
 * player's track selection parameters. options collects the supported tracks of one type from the
 * current tracks. show offers those tracks in a single-choice dialog and, on a pick, sets an
 * override or turns subtitles off. The pick is then written back under the same companion keys
 * that applyPreferences reads.
 */
package com.welvivel.app

import android.app.Activity
import android.content.SharedPreferences
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Audio- en ondertitelspoorkeuze tijdens het afspelen.
 * Gekozen talen en de "ondertitels uit"-keuze worden bewaard in "player_pref_*".
 */
class PlayerTracks(
    private val activity: Activity,
    private val prefs: SharedPreferences,
) {
    /** Pas eerder gekozen talen toe; fouten worden alleen gelogd. */
    fun applyPreferences(p: Player) {
        val audioLang = prefs.getString(PREF_AUDIO, null)
        val textLang = prefs.getString(PREF_TEXT, null)
        val textOff = prefs.getBoolean(PREF_TEXT_OFF, false)
        try {
            val builder = p.trackSelectionParameters.buildUpon()
            if (!audioLang.isNullOrBlank()) builder.setPreferredAudioLanguage(audioLang)
            // The off flag only keeps the stored text language from being applied; this method
            // does not disable the text track type itself.
            if (!textLang.isNullOrBlank() && !textOff) {
                builder.setPreferredTextLanguage(textLang)
            }
            // Assigning the built copy is what makes the change take effect, because buildUpon
            // edits a builder rather than the player's parameters.
            p.trackSelectionParameters = builder.build()
        } catch (e: Throwable) {
            AppLog.w("Player", "Spoorvoorkeur toepassen mislukt: ${e.javaClass.simpleName}")
        }
    }

    private data class Option(
        val group: Tracks.Group,
        val index: Int,
        val label: String,
        val language: String?,
    )

    /**
     * Only tracks of the given type that the player reports as supported are listed, in group
     * order and then track order.
     */
    private fun options(p: Player, type: Int): List<Option> {
        val locale = activity.resources.configuration.locales[0]
        val raw = ArrayList<Option>()
        /**
         * n grows by one for every listed track, because the argument is evaluated even when
         * trackName does not use it, so the fallback number matches the track's position in the
         * list.
         */
        var n = 0
        for (group in p.currentTracks.groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                raw.add(
                    Option(
                        group, i,
                        PlayerRemote.trackName(
                            format.language,
                            format.label,
                            if (type == C.TRACK_TYPE_AUDIO) format.channelCount else
                                Format.NO_VALUE,
                            if (type == C.TRACK_TYPE_AUDIO) format.sampleMimeType else null,
                            locale,
                            activity.getString(R.string.player_track_n, ++n),
                        ),
                        format.language,
                    )
                )
            }
        }
        // Dubbele labels krijgen een volgnummer, zodat ze in de lijst te onderscheiden zijn.
        val counts = HashMap<String, Int>()
        return raw.map { opt ->
            val c = (counts[opt.label] ?: 0) + 1
            counts[opt.label] = c
            // The first track with a label keeps it unchanged, so three "English" tracks become
            // "English", "English (2)" and "English (3)".
            if (c > 1) opt.copy(label = "${opt.label} ($c)") else opt
        }
    }

    /**
     * These counts use the same filter as the dialog, so they match its entries, not counting the
     * subtitles-off item.
     */
    fun audioCount(p: Player) = options(p, C.TRACK_TYPE_AUDIO).size
    fun textCount(p: Player) = options(p, C.TRACK_TYPE_TEXT).size

    /** Keuzedialoog voor audio of ondertitels. */
    fun show(p: Player, type: Int, onDone: () -> Unit = {}) {
        val all = options(p, type)
        val isText = type == C.TRACK_TYPE_TEXT
        // Audio needs at least two tracks to offer a real choice, while one subtitle track is
        // enough because "off" is a second item.
        if (all.isEmpty() || (!isText && all.size < 2)) {
            Snack.show(activity, activity.getString(R.string.player_tracks_none))
            return
        }
        // This checks the text type even for an audio dialog, but the value is only read when
        // isText is true.
        val disabled = p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        // indexOfFirst gives -1 when no listed track is currently selected.
        val selected = all.indexOfFirst { it.group.isTrackSelected(it.index) }
        val items = ArrayList<CharSequence>()
        if (isText) items.add(activity.getString(R.string.player_subs_off))
        // Labels zijn al uniek gemaakt in options.
        items.addAll(all.map { it.label })

        // In a text dialog, item 0 is "off", so a selected track at index 2 is checked as item 3.
        // Disabled subtitles or no selection check "off". For audio, no selection falls back to
        // the first track.
        val checked = when {
            isText && (disabled || selected < 0) -> 0
            isText -> selected + 1
            else -> selected.coerceAtLeast(0)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(if (isText) R.string.player_info_subtitles else R.string.player_info_audio)
            .setSingleChoiceItems(items.toTypedArray(), checked) { d, which ->
                try {
                    if (isText && which == 0) {
                        // Ondertitels uit; de bewaarde taalvoorkeur blijft staan.
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                        prefs.edit().putBoolean(PREF_TEXT_OFF, true).apply()
                        AppLog.i("Player", "Ondertitels uit")
                    } else {
                        // This undoes the shift caused by the "off" item, so item 3 in a text
                        // dialog maps back to track 2.
                        val option = all[if (isText) which - 1 else which]
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(type, false)
                            .setOverrideForType(TrackSelectionOverride(
                                option.group.mediaTrackGroup, option.index))
                            .build()
                        // Alleen een bruikbare taal overschrijft de bewaarde voorkeur.
                        val rememberLanguage = PlayerRemote.rememberableLanguage(option.language)
                        prefs.edit().apply {
                            if (rememberLanguage != null) {
                                putString(if (isText) PREF_TEXT else PREF_AUDIO, rememberLanguage)
                            }
                            // Choosing any subtitle track clears the off flag, even when its
                            // language is not stored.
                            if (isText) putBoolean(PREF_TEXT_OFF, false)
                        }.apply()
                        AppLog.i("Player", (if (isText) "Ondertitels: " else "Audio: ") + option.label)
                    }
                } catch (e: Throwable) {
                    AppLog.w("Player", "Spoor wisselen mislukt: ${e.javaClass.simpleName}")
                }
                // The dialog closes and onDone runs even when changing the track failed.
                d.dismiss(); onDone()
            }
            .show()
    }

    companion object {
        const val PREF_AUDIO = "player_pref_audio_lang"
        const val PREF_TEXT = "player_pref_text_lang"
        const val PREF_TEXT_OFF = "player_pref_text_off"
    }
}
