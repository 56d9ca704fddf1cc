/*
 * Unit tests for the live TV rules: which channel gets focus, where fullscreen returns, how EPG
 * programmes pack into lanes, how wide the zones are, how the ticket cache retries, and how
 * snapshots merge in LiveExperienceRepository. The index helpers take a size and a lookup,
 * supplied here as ids::get, so no UI is needed. The repository test backs the gateway with a
 * dynamic proxy that fails every call except the one method it overrides.
 */
package com.dortanor.xtv.live

import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.ContentGatewayV2
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveExperiencePageDto
import com.dortanor.xtv.data.network.LiveExperienceRowDto
import com.dortanor.xtv.data.repository.LiveExperienceRepository
import com.dortanor.xtv.data.repository.LiveTicket
import com.dortanor.xtv.data.repository.LiveTicketCache
import com.dortanor.xtv.ui.epg.layoutGuidePrograms
import com.dortanor.xtv.ui.epg.liveChannelFocusIndex
import com.dortanor.xtv.ui.epg.liveSafeFullscreenReturnIndex
import com.dortanor.xtv.ui.epg.liveZoneShares
import java.lang.reflect.Proxy
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveRulesTest {
    /**
     * Shared channel ids: index i resolves to ids[i] through ids::get.
     */
    private val ids = listOf("a", "b", "c")

    @Test
    fun channelFocusPrefersTheLastChannelThenTheRequestedOneThenTheFirst() {
        // "c" at index 2 wins even though "b" is also present, because the last channel is tried
        // first.
        assertEquals(2, liveChannelFocusIndex(3, ids::get, lastChannel = "c", requestedChannel = "b"))
        assertEquals(1, liveChannelFocusIndex(3, ids::get, lastChannel = "gone", requestedChannel = "b"))
        assertEquals(0, liveChannelFocusIndex(3, ids::get, lastChannel = null, requestedChannel = "gone"))
        // With zero channels the result is null, even when both names are given.
        assertNull(liveChannelFocusIndex(0, ids::get, "a", "b"))
    }

    @Test
    fun fullscreenReturnNeverFallsBackToAnotherChannelWhenOneIsNamed() {
        // Only indices 0 and 2 count as loaded, so "b" at index 1 exists but is not loaded, and
        // its return index is null rather than another channel.
        val loaded = setOf(0, 2)
        assertNull(liveSafeFullscreenReturnIndex(3, ids::get, loaded::contains, "b"))
        assertEquals(2, liveSafeFullscreenReturnIndex(3, ids::get, loaded::contains, "c"))
        // A blank name counts as naming no channel, so the first loaded index, 0, comes back.
        assertEquals(0, liveSafeFullscreenReturnIndex(3, ids::get, loaded::contains, " "))
    }

    @Test
    fun guideProgramsPackIntoLanesAndDropBadOrOutOfWindowTimes() {
        // p builds a programme on channel ch for 1 January 2026 UTC, expanding "HH:mm" times into
        // full ISO instants.
        fun p(id: String, start: String, end: String) = LiveEpgProgramDto(id, "ch", id, start = "2026-01-01T$start:00Z", end = "2026-01-01T$end:00Z")
        val layout = layoutGuidePrograms(
            listOf(
                p("c", "11:00", "12:00"), p("a", "10:00", "11:00"), p("b", "10:30", "11:30"),
                p("empty", "09:00", "09:00"), p("before", "08:00", "09:30"),
                LiveEpgProgramDto("bad", "ch", "bad", start = "ayer", end = "hoy"),
            ),
            windowStart = java.time.Instant.parse("2026-01-01T09:30:00Z").toEpochMilli(),
        )
        // Sorted by start: a (10:00 to 11:00) takes lane 0, b starts at 10:30 while a is still
        // running and takes lane 1, and c starts at 11:00 when a ends, so it reuses lane 0.
        // "empty" has zero length, "before" ends at the 09:30 window start, and "bad" can't be
        // parsed, so none of them is placed.
        assertEquals(listOf("a" to 0, "b" to 1, "c" to 0), layout.placements.map { it.program.id to it.lane })
        assertEquals(2, layout.laneCount)
        // Even an empty guide reports one lane.
        assertEquals(1, layoutGuidePrograms(emptyList()).laneCount)
    }

    @Test
    fun zoneSharesGrowTheChannelAndCategoryColumnsOnWiderScreens() {
        // At a width of 960 the three shares add up to 1.0 (0.205 + 0.325 + 0.47).
        val mid = liveZoneShares(960f)
        assertEquals(0.205f, mid.categories, 1e-4f)
        assertEquals(0.325f, mid.channels, 1e-4f)
        assertEquals(0.47f, mid.preview, 1e-4f)
        // A width of 320 gives 0.20 and a width of 4000 gives 0.21 for categories, the two ends
        // these asserts cover.
        assertEquals(0.20f, liveZoneShares(320f).categories, 1e-4f)
        assertEquals(0.21f, liveZoneShares(4000f).categories, 1e-4f)
    }

    @Test
    fun aTicketFetchThatTimedOutIsFetchedAgainOnTheNextTake() = runBlocking {
        var fetches = 0
        // The first fetch times out inside its own withTimeout; the second returns a ticket URL
        // built from the id.
        val tickets = LiveTicketCache(this) { id ->
            if (++fetches == 1) withTimeout(1) { delay(1_000) }
            LiveTicket("https://tickets.example/$id", null)
        }
        // The timeout reaches the caller of take instead of being swallowed by the cache.
        assertTrue(runCatching { tickets.take("1001") }.exceptionOrNull() is TimeoutCancellationException)
        assertEquals("https://tickets.example/1001", tickets.take("1001").playbackUrl)
        // A second fetch shows that the failed result was not kept for the key.
        assertEquals(2, fetches)
    }

    @Test
    fun aNewSnapshotReplacesTheRowsOfTheOldOneAndTheSameSnapshotMerges() = runBlocking {
        // page builds a response carrying the given snapshot id, with one row in category c1 for
        // each channel id.
        fun page(snapshot: String, vararg ids: String) = LiveExperiencePageDto("xce-live-experience/1", "1", snapshot,
            items = ids.map { LiveExperienceRowDto(categoryId = "c1", channel = ChannelEntity(it, "Canal $it")) })
        val pages = ArrayDeque(listOf(page("snap-1", "1001", "1002"), page("snap-1", "1003"), page("snap-2", "1001")))
        // A dynamic proxy implementing ContentGatewayV2 in which every call fails; the delegate
        // below overrides only getLiveExperience, so any other gateway call the repository makes
        // fails the test.
        val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ContentGatewayV2::class.java)) { _, _, _ -> error("unused") } as ContentGatewayV2
        val experience = LiveExperienceRepository(object : ContentGatewayV2 by unused {
            // Each call takes the next queued page, so the three refreshes see snap-1, snap-1 and
            // then snap-2.
            override suspend fun getLiveExperience(categoryId: String?, moment: String?, sport: String?, cursor: String?, limit: Int) = pages.removeFirst()
        })
        experience.refreshMetadata("c1")
        experience.refreshMetadata("c1")
        // Both pages carry snap-1, so 1003 from the second page is added to 1001 and 1002.
        assertEquals(setOf("1001", "1002", "1003"), experience.rows.value.keys)
        experience.refreshMetadata("c1")
        // snap-2 throws away every row from snap-1, leaving only 1001.
        assertEquals(setOf("1001"), experience.rows.value.keys)
    }
}
