/*
 * Tracks network transfers reported by a media3 data source and turns them into throughput
 * figures. Each transfer is keyed by its source object: noteStart opens an entry, noteBytes adds
 * to it, and noteEnd closes it and folds it into both period and lifetime counters. drainPeriode
 * hands out the period figures and resets them, while the totals keep growing. One lock guards all
 * state, so callbacks and readers can come from different threads.
 */
package com.welvivel.app

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

class NetMeter(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : TransferListener {

    // Start time and bytes so far of one transfer that has not yet ended.
    private class Lopend(var start: Long, var bytes: Long)

    data class Periode(
        val verzoeken: Int,
        val bytes: Long,
        val gemiddeldBps: Long,
        val traagsteMs: Long,
    )

    // Open transfers keyed by id; an entry exists only between noteStart and noteEnd.
    private val lopend = HashMap<Any, Lopend>()
    private var periodeVerzoeken = 0
    private var periodeBytes = 0L
    private var periodeMs = 0L
    private var periodeTraagste = 0L
    // Rate of the most recently ended transfer that moved any bytes.
    private var laatsteBps = 0L
    private var totaalVerzoeken = 0
    private var totaalBytes = 0L

    private val lock = Any()

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (isNetwork) noteStart(source)
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) noteBytes(source, bytesTransferred)
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (isNetwork) noteEnd(source)
    }

    fun noteStart(id: Any) = synchronized(lock) {
        // Starting an id again reuses its entry and restarts its clock and byte count.
        lopend.getOrPut(id) { Lopend(0, 0) }.let {
            it.start = clock()
            it.bytes = 0
        }
    }

    fun noteBytes(id: Any, bytes: Int) = synchronized(lock) {
        // Bytes for an id with no open entry are dropped, because the assignment is skipped on a
        // null receiver.
        lopend[id]?.bytes = (lopend[id]?.bytes ?: 0L) + bytes
    }

    fun noteEnd(id: Any): Unit = synchronized(lock) {
        val l = lopend.remove(id) ?: return
        // The 1 ms floor keeps the divisions non-zero; for example, 500000 bytes over 250 ms gives
        // 2000000 B/s.
        val ms = (clock() - l.start).coerceAtLeast(1)
        totaalVerzoeken++
        totaalBytes += l.bytes
        periodeVerzoeken++
        periodeBytes += l.bytes
        periodeMs += ms
        if (ms > periodeTraagste) periodeTraagste = ms
        // Zero-byte transfers leave the last rate unchanged.
        if (l.bytes > 0) laatsteBps = l.bytes * 1000 / ms
    }

    // Returns null when no transfer has ended since the last drain; for example, 1000 B in 100 ms
    // plus 3000 B in 300 ms averages 4000*1000/400 = 10000 B/s.
    fun drainPeriode(): Periode? = synchronized(lock) {
        if (periodeVerzoeken == 0) return null
        val p = Periode(
            periodeVerzoeken,
            periodeBytes,
            if (periodeMs > 0) (periodeBytes * 1000 / periodeMs) else 0,
            periodeTraagste,
        )
        periodeVerzoeken = 0
        periodeBytes = 0
        periodeMs = 0
        periodeTraagste = 0
        return p
    }

    // Null until a transfer that moved bytes has ended.
    fun laatsteBps(): Long? = synchronized(lock) { laatsteBps.takeIf { it > 0 } }
    fun totalen(): Pair<Int, Long> = synchronized(lock) { totaalVerzoeken to totaalBytes }
}
