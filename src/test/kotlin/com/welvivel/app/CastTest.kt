/*
 * Drives the cast path end to end against a local IPTV stub under Robolectric, with no real TV.
 * The relay test shows the data path: `Cast.mediaItem` builds a URL on the phone's LAN address,
 * the tv helper fetches it over loopback, and the relay then serves a playlist, redirects segments
 * upstream and answers VOD range requests itself. Other tests check the cast options and the
 * keep-alive service's timers. `CastPolicyTest` checks the pure decision functions one boundary at
 * a time. Relays and `sleepEndsAt` are static state, so `tearDown` must reset them after each
 * test.
 */
package com.welvivel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.welvivel.stubs.IptvStub
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built, and stopped in `tearDown`; `stub.base` is the
     * upstream origin that redirects must point back to.
     */
    private val stub = IptvStub().apply { start() }

    @After fun tearDown() {
        // `CastRelays.instance` is a shared singleton and `sleepEndsAt` is a static field, so both
        // must be reset here or a relay or sleep deadline would carry into the next test.
        CastRelays.instance.stop(); CastRelays.instance.clear(); stub.stop()
        CastKeepAliveService.sleepEndsAt = 0
    }

    /** Wifi with a LAN address, so the relay is reachable for the tv (the tv itself fetches via 127.0.0.1). */
    private fun onWifi() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // The Robolectric shadow provides a default active network; this fails at once if none
        // exists.
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val lp = ReflectionHelpers.callConstructor(LinkProperties::class.java)
        lp.addLinkAddress(ReflectionHelpers.callConstructor(LinkAddress::class.java, ClassParameter.from(String::class.java, "192.168.5.20/24")))
        shadowOf(cm).setLinkProperties(net, lp)
    }

    /** The tv: GET [path] on the relay, redirects not followed. */
    private fun tv(url: String, range: String? = null): HttpURLConnection {
        val u = URL(url)
        return (URL("http://127.0.0.1:${u.port}${u.file}").openConnection() as HttpURLConnection).apply {
            // Redirects must stay visible so the tests can assert the 302 status and its Location
            // header instead of the upstream body.
            instanceFollowRedirects = false
            range?.let { setRequestProperty("Range", it) }
        }
    }

    @Test fun relayServesPlaylistSegmentRedirectAndVodRange() {
        onWifi()
        CastReceiverChoice.set(ctx, false) // standaardontvanger: live gaat via het relais
        val live = Cast.mediaItem(ctx, "${stub.base}/live/demo/demo123/101.ts", "Nieuws 24 HD", null)
        val liveUrl = live.localConfiguration!!.uri.toString()
        // Expects the LAN address from `onWifi`, a port in 8400–8499, and a 22-character id made
        // of word characters or '-'.
        assertTrue(liveUrl, Regex("http://192\\.168\\.5\\.20:84\\d\\d/live/[\\w-]{22}\\.m3u8").matches(liveUrl))
        val playlist = tv(liveUrl).run { assertEquals(200, responseCode); inputStream.reader().readText() }
        // Segment lines point at loopback with an `/s/` path, and the upstream file name gets a
        // `_<number>` suffix.
        val segment = playlist.lines().first { it.endsWith(".ts") }
        assertTrue(segment, Regex("http://127\\.0\\.0\\.1:\\d+/s/[\\w-]+/101_\\d+\\.ts").matches(segment))
        tv(segment).run {
            assertEquals(302, responseCode)
            // The relay does not proxy segments: it redirects to the upstream live path under the
            // same segment file name.
            assertEquals("${stub.base}/live/demo/demo123/${segment.substringAfterLast('/')}", getHeaderField("Location"))
        }

        val film = "${stub.base}/movie/demo/demo123/1001.mkv"
        val vod = Cast.mediaItem(ctx, film, "Snelweg", null)
        val vodUrl = vod.localConfiguration!!.uri.toString()
        assertTrue(vodUrl, vodUrl.contains("/v/"))
        assertEquals("video/x-matroska", LiveMediaItemConverter().toMediaQueueItem(vod).media!!.contentType)
        // An open-ended range from 0 is redirected to the original film URL, so the TV streams it
        // straight from upstream.
        tv(vodUrl, "bytes=0-").run { assertEquals(302, responseCode); assertEquals(film, getHeaderField("Location")) }
        tv(vodUrl, "bytes=-1000").run {
            assertEquals(206, responseCode)
            // A suffix range is answered by the relay itself. The stub file is 3,145,728 bytes, so
            // the last 1000 bytes are 3,145,728 − 1000 = 3,144,728 through 3,145,727.
            assertEquals("bytes 3144728-3145727/3145728", getHeaderField("Content-Range"))
            assertEquals(1000, inputStream.readBytes().size)
        }
    }

    @Test fun optionsTargetThePlayerAndItsCastViewNeedsASession() {
        CastReceiverChoice.set(ctx, false)
        // Called with the default receiver chosen on the line above, so the id asserted next
        // belongs to that choice.
        val o = CastOptionsProvider().getCastOptions(ctx)
        assertEquals("CC1AD845", o.receiverApplicationId)
        assertEquals(PlayerActivity::class.java.name, o.castMediaOptions!!.expandedControllerActivityClassName)
        // Without a cast session (no TV here) the cast view plays nothing locally and closes.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, PlayerLauncher.showCast(ctx)).setup().get()
        // `setup()` runs the whole create/start/resume sequence; the activity has already called
        // finish by the time it returns.
        assertTrue(player.isFinishing)
    }

    @Test fun keepAliveRunsTvSleepTimerAndGivesUpOnLostTv() {
        val item = Cast.mediaItem(ctx, "${stub.base}/live/demo/demo123/101.m3u8", "Nieuws 24 HD", null)
        // Must come before the service is built, because the service is started with the stream
        // URL and item stored by this call.
        CastKeepAliveService.start(ctx, "${stub.base}/live/demo/demo123/101.m3u8", item)
        val sleeping = Robolectric.buildService(CastKeepAliveService::class.java).create().startCommand(0, 1).get()
        CastKeepAliveService.setSleepTimer(ctx, 15)
        // Ten seconds into a 15-minute timer, the service must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(shadowOf(sleeping).isStoppedBySelf)
        // Moving the deadline back 15 minutes makes it already past without advancing the looper
        // clock.
        CastKeepAliveService.sleepEndsAt -= 15 * 60_000L // de wandklok is 15 minuten verder
        // The service notices the past deadline within 5 seconds of looper time, so its check must
        // repeat at least that often.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(shadowOf(sleeping).isStoppedBySelf)

        // No Cast session (no TV): keep trying for 30 minutes, then give up.
        CastKeepAliveService.sleepEndsAt = 0
        val lost = Robolectric.buildService(CastKeepAliveService::class.java).create().startCommand(0, 2).get()
        // The give-up point lies between 29 and 31 minutes with no session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertFalse(shadowOf(lost).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(shadowOf(lost).isStoppedBySelf)
    }
}

class CastPolicyTest {
    @Test fun castUrlAndRelayUrl() {
        assertEquals("http://h/live/u/p/1.m3u8?t=1", Cast.castUrl("http://h/live/u/p/1.ts?t=1"))
        assertEquals("http://h/movie/u/p/1.ts", Cast.castUrl("http://h/movie/u/p/1.ts"))
        // The live lambda receives the cast form of the source (`.ts` turned into `.m3u8`), and
        // its path is joined to the base without a doubled slash; the VOD lambda is not used for a
        // live URL.
        assertEquals("http://ip:8477/live/a.m3u8", CastPolicy.expectedRelayUrl("http://ip:8477/", true,
            "http://h/live/u/p/1.ts", { src -> assertEquals("http://h/live/u/p/1.m3u8", src); "/live/a.m3u8" }, { "/v/x" }))
    }

    @Test fun vodIdAndSubnet() {
        assertEquals("AbC_-9", CastPolicy.vodIdOf("http://ip:8477/v/AbC_-9"))
        // A six-character id is returned, while a three-character one or a non-`/v/` path gives
        // null.
        assertNull(CastPolicy.vodIdOf("http://ip:8477/v/abc"))
        assertNull(CastPolicy.vodIdOf("http://ip:8477/live/abcd.m3u8"))
        assertEquals(CastPolicy.Reach.OK, CastPolicy.phoneReach("192.168.1.5", 24, "192.168.1.77"))
        assertEquals(CastPolicy.Reach.OTHER_NETWORK, CastPolicy.phoneReach("192.168.1.5", 24, "192.168.2.77"))
        // A null phone address means no Wi-Fi address at all, which is checked before any subnet
        // comparison.
        assertEquals(CastPolicy.Reach.OFF_WIFI, CastPolicy.phoneReach(null, 24, "192.168.1.77"))
        // An address with only three parts is rejected.
        assertNull(CastPolicy.parseIpv4("1.2.3"))
    }

    @Test fun lockGiveUpAndReload() {
        // The defaults describe the steady state: active, in a session, state 2, never paused, no
        // foreign media, heard from 1000 ms ago. Each assertion below changes one argument from
        // this baseline.
        fun lock(active: Boolean = true, session: Boolean = true, state: Int = 2, paused: Long = 0, foreign: Long = 0, silent: Long = 1000) =
            CastPolicy.lockAction(active, session, state, 0, paused, foreign, silent)
        assertEquals(CastPolicy.LockAction.HOLD, lock())
        // Foreign media reaching exactly `FOREIGN_STOP_MS` also stops the service, while any
        // smaller positive time only releases the lock.
        assertEquals(CastPolicy.LockAction.RELEASE_AND_STOP, lock(foreign = CastPolicy.FOREIGN_STOP_MS))
        assertEquals(CastPolicy.LockAction.RELEASE, lock(foreign = 1))
        assertEquals(CastPolicy.LockAction.RELEASE, lock(state = 3, paused = CastPolicy.PAUSE_RELEASE_MS))
        assertEquals(CastPolicy.LockAction.HOLD, lock(session = false))
        // With no session the lock is still held while `silent` is 1000, but a negative `silent`
        // releases it.
        assertEquals(CastPolicy.LockAction.RELEASE, lock(session = false, silent = -1))
        // Reaching exactly `GIVE_UP_AFTER_MS` is not enough; the next assertion gives up one
        // millisecond later.
        assertFalse(CastPolicy.shouldGiveUp(1, CastPolicy.GIVE_UP_AFTER_MS, true, 5_000))
        assertTrue(CastPolicy.shouldGiveUp(1, CastPolicy.GIVE_UP_AFTER_MS + 1, true, CastPolicy.RELAY_ALIVE_MS))
        assertTrue(CastRecovery.shouldReload(1, 0, 120_000, 3))
        // The last argument has an upper bound: 3 still reloads and 4 does not. A canceled idle
        // reason never reloads, even after 600,000 ms.
        assertFalse(CastRecovery.shouldReload(1, 0, 120_000, 4))
        assertFalse(CastRecovery.shouldReload(1, CastRecovery.IDLE_REASON_CANCELED, 600_000, 0))
        assertTrue(CastWatchdog.looksFrozen(2, true, 45_000, 60_000))
        // The frozen check triggers at exactly 60,000 ms and not at 59,999 ms.
        assertFalse(CastWatchdog.looksFrozen(2, true, 45_000, 59_999))
    }

    @Test fun health() {
        fun h(session: Boolean = true, reach: CastPolicy.Reach = CastPolicy.Reach.OK, watch: Boolean = true, state: Int = 2,
              idle: Int = 0, ours: Boolean = true) = CastPolicy.health(CastPolicy.HealthInput(session, false, true, reach,
            false, watch, state, idle, ours, 0, false)).state
        assertEquals(CastHealth.State.PLAYING, h())
        assertEquals(CastHealth.State.PHONE_UNREACHABLE, h(reach = CastPolicy.Reach.OFF_WIFI))
        assertEquals(CastHealth.State.TV_UNREACHABLE, h(session = false))
        // Losing the watch flag while in state 3 is reported as another app's media, not as a
        // pause.
        assertEquals(CastHealth.State.OTHER_APP, h(watch = false, state = 3))
        assertEquals(CastHealth.State.STOPPED, h(state = 1, idle = CastPolicy.IDLE_REASON_FINISHED))
        assertEquals(CastHealth.State.RECOVERING, h(state = 1, idle = 4))
    }
}
