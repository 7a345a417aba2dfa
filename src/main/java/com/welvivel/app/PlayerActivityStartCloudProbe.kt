package com.welvivel.app

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Test op de achtergrond of het cloud-relais bereikbaar is en legt het resultaat
 * (met tijdstip) vast in [cloudOk] en [cloudOkAt].
 */
internal fun PlayerActivity.startCloudProbe(base: String, id: String) {
    lifecycleScope.launch(Dispatchers.IO) {
        val ok = CastCloud.probe(base, id)
        // Switch to the main thread first, so the fields and the log are written there and not on
        // IO.
        withContext(Dispatchers.Main) {
            cloudOk = ok
            // The timestamp lets readers judge how old the result is.
            cloudOkAt = SystemClock.elapsedRealtime()
            AppLog.i("Cast", if (ok) "Cloud-relais bereikbaar" else "Cloud-relais niet bereikbaar (${AppLog.hostOf(base)})")
        }
    }
}
