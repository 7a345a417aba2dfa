package com.welvivel.app

import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class WelviVelApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // AppLog comes first because the watchdog thread started below logs through it.
        AppLog.init(this)
        AppText.setContext(this)
        EpgCache.init(this)
        ExternalEpg.init(this)
        startHangWaker()
        EdgeToEdge.install(this)
    }

    /**
     * Waakhond voor de hoofdthread: die tikt elke seconde via de main-Handler, een aparte
     * daemon-thread controleert dat en logt hangs (met stacktrace) en herstel. Daarnaast zet
     * die thread elke vijf minuten een levensteken via [AppLog].
     */
    private fun startHangWaker() {
        val waker = StallWatchdogCore()
        // uptimeMillis stops in deep sleep, so device sleep is not counted as a hang.
        waker.start(SystemClock.uptimeMillis())

        val main = Handler(Looper.getMainLooper())
        val tik = object : Runnable {
            override fun run() {
                waker.beat(SystemClock.uptimeMillis())
                // The beat only runs when the main looper is free, so a blocked main thread stops
                // the beats.
                main.postDelayed(this, BEAT_MS)
            }
        }
        // The first beat comes after one interval, matching the checker's first sleep.
        main.postDelayed(tik, BEAT_MS)

        Thread {
            var ticks = 0
            while (true) {
                try {
                    Thread.sleep(BEAT_MS)
                } catch (_: InterruptedException) {
                    // An interrupt ends the watchdog for good.
                    return@Thread
                }
                // Het oordeel zit in StallWatchdogCore; hier wordt alleen gelogd.
                when (val melding = waker.check(SystemClock.uptimeMillis())) {
                    is StallWatchdogCore.Melding.Hang -> {
                        AppLog.w("Hang", "Hoofdthread hangt al ${StreamFmt.seconden(melding.duurMs)}; " +
                            "stacktrace:")
                        hoofdthreadStack().forEach { AppLog.w("Hang", "  $it") }
                    }
                    is StallWatchdogCore.Melding.Herstel -> AppLog.i("Hang", "Hoofdthread weer vrij na " +
                        StreamFmt.seconden(melding.duurMs))
                    null -> Unit
                }
                // Levensteken is schrijven: eens in de vijf minuten volstaat.
                ticks++
                if (ticks % (LEVENSTEKEN_MS / BEAT_MS).toInt() == 0) AppLog.touchLevensteken(this@WelviVelApp)
            }
        }.apply {
            name = "hang-waker"
            // Daemon, so this endless loop never keeps the process alive.
            isDaemon = true
            start()
        }
    }

    /** Bovenste 15 frames van de main-thread; leeg als dat niet lukt. */
    private fun hoofdthreadStack(): List<String> = try {
        // This is a snapshot taken from the watchdog thread. The main thread is found by its name
        // "main".
        Thread.getAllStackTraces().entries
            .firstOrNull { it.key.name == "main" }
            ?.value?.take(15)?.map(StackTraceElement::toString)
            ?: emptyList()
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Afbeeldingen: geheugencache van 20%, schijfcache van 250 MB in `image_cache`.
     * respectCacheHeaders(false): afbeeldingen blijven in de cache, los van de cache-headers van de server.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .crossfade(180)
            .respectCacheHeaders(false)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(262_144_000L)
                    .build()
            }
            .build()

    /** Bij geheugendruk de VOD- en series-caches loslaten. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Lower levels than TRIM_MEMORY_RUNNING_LOW (e.g. RUNNING_MODERATE) keep the caches,
        // and all higher levels release them.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
        MediaCache.vod = null
        MediaCache.series = null
        VodNav.list = emptyList()
    }

    private companion object {
        private const val BEAT_MS = 1000L
        private const val LEVENSTEKEN_MS = 5L * 60 * 1000   // eens in de vijf minuten een levensteken
    }
}
