/*
 * Maps a Media3 error code name, passed as a plain string, to a string resource and turns that
 * into text for the viewer. The when takes the first matching branch, so exact names are checked
 * before the prefix groups, and any name that matches nothing falls through to the general
 * message.
 */
package com.welvivel.app

import android.content.Context

/**
 * Maakt een Media3-foutcodenaam (bv. `ERROR_CODE_IO_BAD_HTTP_STATUS`) vriendelijk voor de kijker.
 * Kale Strings → renameveilig.
 */
object PlaybackErrors {

    fun friendly(context: Context, errorCodeName: String): String =
        context.getString(friendlyRes(errorCodeName))

    /** Exacte codes eerst, daarna de prefix-groepen; de rest valt op een algemene melding. */
    fun friendlyRes(errorCodeName: String): Int = when {
        // These three exact IO names must stay above the ERROR_CODE_IO_ prefix test, which would
        // otherwise catch them as generic IO errors.
        errorCodeName == "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" -> R.string.player_error_io_network
        errorCodeName == "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT" -> R.string.player_error_io_timeout
        errorCodeName == "ERROR_CODE_IO_BAD_HTTP_STATUS" -> R.string.player_error_io_bad_http
        errorCodeName.startsWith("ERROR_CODE_IO_") -> R.string.player_error_io_generic
        // This name has no IO_ segment, so the IO prefix test above never matches it.
        errorCodeName == "ERROR_CODE_TIMEOUT" -> R.string.player_error_timeout
        errorCodeName.startsWith("ERROR_CODE_PARSING_") -> R.string.player_error_parsing
        errorCodeName.startsWith("ERROR_CODE_DECODING_") ||
            errorCodeName.startsWith("ERROR_CODE_DECODER_") -> R.string.player_error_decoding
        errorCodeName.startsWith("ERROR_CODE_AUDIO_TRACK_") ||
            errorCodeName.startsWith("ERROR_CODE_VIDEO_FRAME_") -> R.string.player_error_av_track
        errorCodeName.startsWith("ERROR_CODE_BEHIND_LIVE_WINDOW") -> R.string.player_error_live_window
        else -> R.string.player_error_unknown
    }
}
