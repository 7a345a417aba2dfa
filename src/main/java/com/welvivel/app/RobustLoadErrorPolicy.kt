package com.welvivel.app

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * IPTV-herstelbeleid met de wachttijden van [RetryPlanner].
 *
 * HTTP 458 krijgt een korte, vaste wachttijd met een hoger plafond ([WEIGERING_RETRY_MS],
 * [WEIGERING_RETRIES]). Andere HTTP-codes onder 500, behalve 403, 408 en 429, falen direct.
 * Voor 4xx-codes die wel opnieuw geprobeerd worden geldt een plafond van 3 pogingen, voor
 * overige fouten [maxRetries].
 */
class RobustLoadErrorPolicy(
    private val maxRetries: Int = 8,
) : DefaultLoadErrorHandlingPolicy() {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // Non-HTTP exceptions give a null code and fall through to the general path with
        // maxRetries.
        val code = (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)
            ?.responseCode
        if (code == 458) {
            // Error counts 1 through 60 wait 1000 ms each. The 61st error returns TIME_UNSET, so
            // it is not retried.
            return if (loadErrorInfo.errorCount <= WEIGERING_RETRIES) WEIGERING_RETRY_MS
            else C.TIME_UNSET
        }
        // Alleen 403, 408, 429 en 5xx worden bij een HTTP-fout opnieuw geprobeerd.
        if (code != null && code != 403 && code != 408 && code != 429 && code < 500) {
            return C.TIME_UNSET
        }
        // By this point the only 4xx codes left are 403, 408 and 429.
        val clientError = code in 400..499
        val maxRetries = if (clientError) 3 else maxRetries
        // Example: a 429 at errorCount 4 stops. Because RetryPlanner has nine delays, a maxRetries
        // above 9 still stops at attempt 10.
        if (loadErrorInfo.errorCount > maxRetries) return C.TIME_UNSET
        return RetryPlanner.delayMs(loadErrorInfo.errorCount)
            .takeIf { it != RetryPlanner.STOP }
            ?: C.TIME_UNSET
    }

    override fun getMinimumLoadableRetryCount(dataType: Int): Int = maxRetries

    companion object {
        /** Korte, vaste wachttijd voor 458. 60 × 1 s = max. een minuut. */
        const val WEIGERING_RETRY_MS = 1_000L
        const val WEIGERING_RETRIES = 60
    }
}
