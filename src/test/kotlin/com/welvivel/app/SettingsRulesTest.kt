/*
 * Checks the plain rules under the settings screen with fixed inputs. XtreamLogin normalises and
 * validates server addresses, parses and rebuilds login URLs, and recognises clipboard text.
 * PlaylistCheck cleans URLs and classifies format problems, account answers, playlist heads and
 * errors. ParentalPin hashes the PIN and locks it after failed attempts. Robolectric supplies a
 * plain Application only so the PIN test has real SharedPreferences; the other tests are direct
 * function calls.
 */
package com.welvivel.app

import android.content.Context
import com.welvivel.app.PlaylistCheck.Outcome
import com.welvivel.app.XtreamLogin.ClipKind
import com.welvivel.app.XtreamLogin.Problem
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the settings screen: the login form, the URL check and the parental PIN. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class SettingsRulesTest {

    @Test fun serverNormalisingAndValidity() {
        assertEquals("http://example.test:8080", XtreamLogin.normalizeServer(" Example.TEST :8080/c/get.php?x#y"))
        // https is kept, while the user info, the host's trailing dot and the final slash are
        // removed.
        assertEquals("https://host.tv", XtreamLogin.normalizeServer("HTTPS://user:pw@Host.tv./"))
        // An rtmp address is lowercased whole and keeps its path.
        assertEquals("rtmp://a.b/x", XtreamLogin.normalizeServer("RTMP://A.b/X"))
        assertEquals("", XtreamLogin.normalizeServer("  "))
        assertTrue(XtreamLogin.isValidServer("http://10.0.0.2:65535"))
        // The rejected inputs are ports 0 and 70000, an underscore in the host, a leading hyphen
        // and a non-http scheme.
        for (bad in listOf("http://h.tv:0", "http://h.tv:70000", "http://bad_host", "http://-x.tv", "rtmp://a.b/x"))
            assertFalse(bad, XtreamLogin.isValidServer(bad))
        // validate lists every problem in field order, and a whitespace-only user counts as empty.
        // A non-http scheme yields only SERVER_INVALID.
        assertEquals(listOf(Problem.SERVER_EMPTY, Problem.USER_EMPTY, Problem.PASS_EMPTY), XtreamLogin.validate("", " ", ""))
        assertEquals(listOf(Problem.SERVER_INVALID), XtreamLogin.validate("ftp://h.tv", "u", "p"))
    }

    @Test fun loginUrlRoundTripKeepsAnUnchangedOldLink() {
        val old = "http://h.tv/get.php?username=u&password=p&type=m3u_plus&output=m3u8"
        assertEquals(XtreamLogin.Login("http://h.tv", "u", "p"), XtreamLogin.parse("h.tv/get.php?username=u&password=p"))
        assertNull(XtreamLogin.parse("rtmp://h.tv/get.php?username=u&password=p"))
        // When server, user and password match the old link after trimming and host case, the old
        // link is saved unchanged. A changed user rebuilds the link with output=ts.
        assertEquals(old, XtreamLogin.urlToSave(" $old ", "H.TV", " u", "p "))
        assertEquals("http://h.tv/get.php?username=v&password=p&type=m3u_plus&output=ts", XtreamLogin.urlToSave(old, "h.tv", "v", "p"))
    }

    @Test fun clipboardRecognition() {
        // The link is cut out of surrounding text, without the angle brackets and the final
        // period, and keeps its port.
        val x = XtreamLogin.recognize("Login: <http://h.tv:80/get.php?username=u&password=p>.")
        assertEquals(ClipKind.XTREAM, x.kind)
        assertEquals("http://h.tv:80/get.php?username=u&password=p", x.link)
        assertEquals(ClipKind.LINK, XtreamLogin.recognize("see https://cdn.tv/list.m3u, thanks").kind)
        assertEquals("http://h.tv:8080", XtreamLogin.recognize("h.tv:8080/get.php").server)
        assertEquals(ClipKind.SERVER, XtreamLogin.recognize("http://localhost:25461/").kind)
        for (none in listOf("hello world", "localhost", "h.tv/list.m3u", null)) assertEquals(ClipKind.NONE, XtreamLogin.recognize(none).kind)
    }

    @Test fun urlCheckRules() {
        // Whitespace, quotes and angle brackets go, the scheme is lowercased, and the line break
        // inside is removed.
        assertEquals("https://h.tv/a b", PlaylistCheck.normalize(" <'HTTPS://h.tv/a\n b'> "))
        assertEquals(Outcome.EMPTY, PlaylistCheck.formatProblem(""))
        for (bad in listOf("h.tv/x", "http://", "http://a b/x")) assertEquals(Outcome.NOT_HTTP, PlaylistCheck.formatProblem(bad))
        assertNull(PlaylistCheck.formatProblem("http://h.tv"))
        // Quotes and scheme case do not count as a change, while having no old URL does.
        assertFalse(PlaylistCheck.isRealChange("\"http://h.tv\"", "HTTP://h.tv"))
        assertTrue(PlaylistCheck.isRealChange(null, "http://h.tv"))
        // Wraps the given user_info object. 1000 is the current time, compared with exp_date.
        fun auth(ui: String) = PlaylistCheck.classifyXtreamAuth("""{"user_info":$ui}""", 1000)
        // An account that is active but expires at 999, before 1000, is EXPIRED. Status is
        // compared ignoring case, and auth may be a number, a string or a boolean.
        assertEquals(Outcome.EXPIRED, auth("""{"auth":1,"status":"Active","exp_date":"999"}""").outcome)
        assertEquals(PlaylistCheck.Result(Outcome.OK, 5000, true), auth("""{"auth":"1","status":"active","exp_date":5000}"""))
        assertEquals(Outcome.INACTIVE, auth("""{"auth":true,"status":"Banned"}""").outcome)
        assertEquals(Outcome.BAD_LOGIN, auth("""{"auth":0}""").outcome)
        // A JSON array with no user_info object is treated as a bad login.
        assertEquals(Outcome.BAD_LOGIN, PlaylistCheck.classifyXtreamAuth("[]", 1000).outcome)
        // A byte-order mark, a blank line and a lowercase tag still pass as a playlist head.
        assertEquals(Outcome.OK, PlaylistCheck.classifyM3uHead("\ufeff\n#extm3u\n").outcome)
        assertEquals(Outcome.NOT_PLAYLIST, PlaylistCheck.classifyM3uHead("<html>").outcome)
        // Offline, every error is NO_INTERNET even for HTTP 401. Online, HTTP 503 and a plain
        // IOException are both UNREACHABLE.
        assertEquals(Outcome.NO_INTERNET, PlaylistCheck.classifyError(IllegalStateException("HTTP 401"), online = false))
        assertEquals(Outcome.UNREACHABLE, PlaylistCheck.classifyError(IllegalStateException("HTTP 503"), online = true))
        assertEquals(Outcome.UNREACHABLE, PlaylistCheck.classifyError(IOException("reset"), online = true))
    }

    @Test fun pinThrottle() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Only four digits pass: a letter or a fifth digit fails.
        assertFalse(ParentalPin.isValidFormat("12a4") || ParentalPin.isValidFormat("12345"))
        assertEquals(ParentalPin.Attempt.WRONG, ParentalPin.attempt(prefs, "1234", 0)) // no PIN set: nothing matches
        ParentalPin.save(prefs, "1234")
        val firstHash = prefs.getString(ParentalPin.KEY_HASH, null)
        // Saving the same PIN again stores a different hash, so each save salts it afresh.
        ParentalPin.save(prefs, "1234")
        assertNotEquals(firstHash, prefs.getString(ParentalPin.KEY_HASH, null))
        assertEquals(ParentalPin.Attempt.WRONG, ParentalPin.attempt(prefs, "0000", 1000))
        assertEquals(ParentalPin.Attempt.OK, ParentalPin.attempt(prefs, "1234", 1000))
        // A correct attempt resets the failure count to 0.
        assertEquals(0, ParentalPin.throttle(prefs).fails)
        repeat(4) { assertEquals(ParentalPin.Attempt.WRONG, ParentalPin.attempt(prefs, "0000", 1000)) }
        // After four wrong attempts one is left, and the fifth wrong attempt answers LOCKED.
        assertEquals(1, ParentalPin.throttle(prefs).attemptsLeft())
        assertEquals(ParentalPin.Attempt.LOCKED, ParentalPin.attempt(prefs, "0000", 1000))
        // The lock set at 1000 lasts 60 000 ms: even the right PIN is LOCKED at 60_999 and OK at
        // 61_000.
        assertEquals(ParentalPin.Attempt.LOCKED, ParentalPin.attempt(prefs, "1234", 60_999))
        assertEquals(ParentalPin.Attempt.OK, ParentalPin.attempt(prefs, "1234", 61_000))
        // A lock more than a minute ahead (clock set back) does not count.
        assertEquals(0L, ParentalPin.Throttle(0, 200_000).remainingMs(100_000))
        // verify still matches a stored hash written in capitals.
        assertTrue(ParentalPin.verify("1234", "s", ParentalPin.hash("1234", "s").uppercase()))
        ParentalPin.clear(prefs)
        assertFalse(ParentalPin.isSet(prefs))
    }
}
