/*
 * Checks the pieces the Live TV list is built from. M3uParser turns raw text into Channels,
 * ChannelSource loads the Xtream account from IptvStub, the channel index applies hidden groups,
 * the adult flag and ListSearch terms, and Favorites persists keys. ExternalEpg is covered for
 * startup, its on-disk cache under epg_ext, and XMLTV parsing. Robolectric provides the
 * Application for the tests that touch preferences or files.
 */
package com.welvivel.app

import android.app.Application
import com.welvivel.stubs.IptvStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.StringReader

/** The parsing and list rules the Live TV jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    private val stub = IptvStub().apply { start() }
    private val app: Application = RuntimeEnvironment.getApplication()
    @After fun stop() = stub.stop()

    @Test fun m3uTakesAttributesNameGroupLineAndBareUrls() {
        // The input starts with a byte-order mark. The comma inside the quoted group-title stays
        // in the group, and the name comes after the attribute list. The second entry has an empty
        // name, so tvg-name supplies it, #EXTGRP gives the group, and #EXTVLCOPT is skipped. The
        // bare third URL, with no #EXTINF, is named after its last path segment with the trailing
        // slash ignored, and the blank line adds nothing.
        val list = M3uParser.parse("\uFEFF#EXTM3U\n#EXTINF:-1 tvg-name=\"N1\" tvg-logo=\"http://l/1.png\" group-title=\"News, Today\",Channel One\n" +
            "http://h/1.ts\n#EXTINF:-1 tvg-name=\"Fallback\",\n#EXTGRP:Sport\n#EXTVLCOPT:x=y\nhttp://h/2.ts\n\nhttp://h/dir/3.m3u8/\n")
        assertEquals(listOf(Channel("Channel One", "http://h/1.ts", "News, Today", "http://l/1.png"),
            Channel("Fallback", "http://h/2.ts", "Sport"), Channel("3.m3u8", "http://h/dir/3.m3u8/")), list)
    }

    @Test fun xtreamBuildsLiveUrlsGroupsAndAdultFlagAndStopsOnBadLogin() {
        val list = ChannelSource.load(stub.xtreamUrl())
        val night = list.single { it.name == "Nachtzender" }
        // Live URLs are built as base/live/user/password/id.m3u8, and the adult group carries the
        // adult flag.
        assertEquals(listOf(true, "XXX Adults", stub.base + "/live/demo/demo123/401.m3u8"), listOf(night.adult, night.group, night.url))
        assertTrue(list.first().logo!!.startsWith(stub.base + "/img/logo/"))
        // A wrong password makes load throw XtreamException with LOGIN_WRONG instead of returning
        // an empty list.
        val err = runCatching { ChannelSource.load(stub.base + "/get.php?username=demo&password=wrong") }.exceptionOrNull()
        assertEquals(ListErrorKind.LOGIN_WRONG, (err as XtreamException).kind)
    }

    @Test fun indexHidesGroupsAndAdultAndSearchesNormalizedTerms() {
        // "een hd" matches "Één HD", so terms are compared without accents or case. groups(true)
        // drops the hidden Sport group and the adult XXX group, while allGroupCounts(false) counts
        // every group. select returns positions in the input: the hidden Sport yields nothing even
        // though the name matches, and Night at position 2 comes through only with false.
        val idx = applyChannelsIndex(listOf(Channel("Één HD", "u:1", "BE"), Channel("Sport 1", "u:2", "Sport"),
            Channel("Night", "u:3", "XXX"), Channel("Canvas", "u:4", "BE")))
        idx.hiddenGroups = setOf("Sport")
        assertEquals(listOf("BE"), idx.groups(true))
        assertEquals(mapOf("BE" to 2, "Sport" to 1, "XXX" to 1), idx.allGroupCounts(false))
        assertEquals(listOf(0), idx.select(ListSearch.terms("een hd"), true))
        assertEquals(emptyList<Int>(), idx.select(ListSearch.terms("sport"), true))
        assertEquals(listOf(2), idx.select(ListSearch.terms("night"), false))
    }

    @Test fun favouriteFollowsTheStreamNotTheAccount() {
        val fav = Favorites(app)
        // toggle returns true when it adds and false when it removes. A fresh Favorites sees the
        // change, and the match goes by stream id 101 across hosts, accounts and the .m3u8 and .ts
        // endings.
        assertTrue(fav.toggle(Channel("A", "http://a/live/u/p/101.m3u8")))
        assertTrue(Favorites(app).isFavorite(Channel("A", "http://b/live/x/y/101.ts")))
        assertFalse(fav.toggle(Channel("A", "http://a/live/u/p/101.m3u8")))
        assertEquals(emptySet<String>(), Favorites(app).allKeys())
    }

    /** Points the external guides at the stand-in (the setting) and starts them as the app does. */
    private fun startExternalGuide() {
        app.getSharedPreferences("settings", 0).edit().putString("xmltv_base", stub.base + "/xmltv").commit()
        ExternalEpg.init(app)
    }

    /** The provider's channels plus two Dutch ones, enough for the Dutch guides to be fetched. */
    private fun withDutchChannels() = ChannelSource.load(stub.xtreamUrl()) +
        listOf("NPO 1", "RTL 4").mapIndexed { i, n -> Channel(n, stub.base + "/live/demo/demo123/90$i.m3u8") }

    @Test fun liveListRegistersWithTheExternalGuideFromTheSetting() {
        startExternalGuide()
        // Assigning ChannelStore.all is enough to register with ExternalEpg. The guide loads in
        // the background, hence waitUntil.
        ChannelStore.all = withDutchChannels()
        assertTrue(waitUntil { ExternalEpg.forStream("101").isNotEmpty() })
        assertTrue(ExternalEpg.forStream("101").any { it.title == "Journaal" })
    }

    @Test fun externalGuideCachedDaysAgoIsFetchedAgainOnStart() {
        ExternalEpg.clearForTest()
        // The cache is dated three days back: sec is now/1000 − 259,200. "t" is in milliseconds
        // while programme times are in seconds, and both Dutch files get the same stale content.
        val sec = System.currentTimeMillis() / 1000 - 3 * 86_400
        val old = """{"t":${sec * 1000},"k":{"NL:NPO1":"npo1.nl"},"p":{"npo1.nl":[[$sec,${sec + 3600},"Oud",""]]}}"""
        val dir = File(app.filesDir, "epg_ext").apply { mkdirs() }
        for (name in listOf("openbare_gids_NL", "openbare_gids_NL_2")) File(dir, "$name.json").writeText(old)
        startExternalGuide()
        // Waits until no thread named epg-ext-load is alive, so the startup load is over. Register
        // is then repeated inside the poll because the refetched guide may arrive after the first
        // registration.
        assertTrue(waitUntil { Thread.getAllStackTraces().keys.none { it.name == "epg-ext-load" } })
        val list = withDutchChannels()
        assertTrue(waitUntil { ExternalEpg.register(list); ExternalEpg.forStream("101").isNotEmpty() })
        assertTrue(ExternalEpg.forStream("101").any { it.title == "Journaal" })
    }

    @Test fun externalGuideReadsPastACharacterReferenceOutsideUnicode() {
        val xml = "<tv><channel id=\"npo1.nl\"><display-name>NPO 1</display-name></channel>" +
            "<programme start=\"20240101100000 +0000\" stop=\"20240101110000 +0000\" channel=\"npo1.nl\">" +
            "<title>A &#1114112; &amp; B</title></programme></tv>"
        // The last argument is a time in epoch seconds. The returned keys map country plus display
        // name without the space ("NL:NPO1") to the XMLTV channel id.
        val (keys, programmes) = ExternalEpg.parse(StringReader(xml), "NL", emptyList(), 1_704_103_200)
        assertEquals("npo1.nl", keys["NL:NPO1"])
        // &#1114112; is one past U+10FFFF. It stays as literal text while &amp; after it still
        // decodes, so parsing continues past it.
        assertEquals(listOf("A &#1114112; & B"), programmes["npo1.nl"]!!.map { it.title })
    }
}
