package com.welvivel.app

import android.content.Context
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.LoadControl

/**
 * Gedeelde, **niet** bron-specifieke Media3-tuning: renderers, buffering, HTTP en live-offsets.
 */
object PlaybackTuning {

    /** Zet decoder-fallback aan: bij een falende decoder probeert ExoPlayer een andere decoder. */
    fun renderersFactory(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context).setEnableDecoderFallback(true)

    /** Buffer-drempels; tijd gaat voor grootte. */
    fun loadControl(): LoadControl =
        DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                MIN_BUFFER_MS,                  // minimale buffer
                MAX_BUFFER_MS,                  // maximale buffer
                PLAYBACK_BUFFER_MS,             // buffer voor start van het afspelen
                PLAYBACK_AFTER_REBUFFER_MS,     // buffer na een rebuffer
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

    /**
     * Connect times out after 10 s and each read after 20 s. Cross-protocol redirects let http and
     * https redirect to each other.
     */
    fun httpFactory(transferListener: TransferListener? = null): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)
            .apply {
                // Without a listener the factory keeps its default of none.
                if (transferListener != null) {
                    setTransferListener(transferListener)
                }
            }

    // ── Generieke live-edge-tuning ──────────────────────────────────
    /** Gewenste afstand tot de live-rand. */
    const val LIVE_TARGET_OFFSET_MS = 25_000L

    /** Ondergrens van de afstand tot de live-rand. */
    const val LIVE_MIN_OFFSET_MS = 8_000L

    /** Bovengrens van de afstand tot de live-rand. */
    const val LIVE_MAX_OFFSET_MS = 45_000L

    // ── Engine-live-catch-up ──────────────────────────────────

    /** Gewenste live-offset voor de engine. */
    const val ENGINE_TARGET_OFFSET_MS = 80_000L

    /** Bovengrens van de live-offset voor de engine. */
    const val ENGINE_MAX_OFFSET_MS = 150_000L

    /** Laagste afspeelsnelheid voor live catch-up. */
    const val ENGINE_MIN_SPEED = 0.96f

    // ── Herstel-tuning ──────────────────────────────────

    /** Zo lang stabiel afspelen voordat herstel-tellers worden gereset. */
    const val STABLE_RESET_MS = 10_000L

    /** Zo lang mag de speler in BUFFERING hangen voordat hij als vastgelopen geldt. */
    const val STUCK_TIMEOUT_MS = 25_000L

    /**
     * Buffers hold 20 to 90 seconds. Because time takes priority, loading continues up to 20 s
     * even when the size limit is reached first.
     */
    private const val MIN_BUFFER_MS = 20_000
    private const val MAX_BUFFER_MS = 90_000
    /**
     * Playback starts once 2.5 s is buffered, and resumes after a rebuffer once 5 s is buffered.
     */
    private const val PLAYBACK_BUFFER_MS = 2_500
    private const val PLAYBACK_AFTER_REBUFFER_MS = 5_000
}
