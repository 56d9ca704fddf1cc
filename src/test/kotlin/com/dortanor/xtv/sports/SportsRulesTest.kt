/*
 * Unit tests of the pure sports rules: editorial tier ordering, whether an event plays or opens
 * its detail, the hero's action and its linked channel, and the filter keys that narrow the event
 * list. event builds a SportsEventDto that by default is a live, playable football event on
 * channel 2001, so each case changes only the field it tests.
 */
package com.dortanor.xtv.sports

import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto
import com.dortanor.xtv.ui.sports.EditorialScoreTierComparator
import com.dortanor.xtv.ui.sports.SportsEventAction
import com.dortanor.xtv.ui.sports.SportsHeroAction
import com.dortanor.xtv.ui.sports.sportRelevant
import com.dortanor.xtv.ui.sports.sportsEventAction
import com.dortanor.xtv.ui.sports.sportsHeroAction
import com.dortanor.xtv.ui.sports.sportsHeroLinkedChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SportsRulesTest {
    /**
     * The title repeats the id, so assertions can identify events by eventId alone.
     */
    private fun event(id: String, state: String = "LIVE", channel: String? = "2001", playable: Boolean = true, tier: String = "G4", sport: String = "FOOTBALL", start: String = "2026-12-16T03:00:00Z") =
        SportsEventDto(eventId = id, sport = sport, title = id, startTime = start, state = state, liveChannelId = channel, playable = playable, editorialTier = tier)

    @Test
    fun editorialTierOrdersG1FirstAndUnknownTiersLast() {
        val sorted = listOf(event("x", tier = "ZZ"), event("g3", tier = "G3"), event("g1", tier = "G1"), event("g2", tier = "G2"))
            .sortedWith(EditorialScoreTierComparator())
        // G1 to G3 sort in order and the unrecognised tier "ZZ" sorts after all of them, whatever
        // the input order.
        assertEquals(listOf("g1", "g2", "g3", "x"), sorted.map { it.eventId })
    }

    @Test
    fun onlyALivePlayableEventWithAChannelPlays() {
        assertEquals(SportsEventAction.PLAY, sportsEventAction(event("a")))
        // A channel id that is only whitespace counts as no channel.
        assertEquals(SportsEventAction.DETAIL, sportsEventAction(event("b", channel = " ")))
        assertEquals(SportsEventAction.DETAIL, sportsEventAction(event("c", playable = false)))
        // The state is matched case-sensitively, so "live" is not LIVE.
        assertEquals(SportsEventAction.DETAIL, sportsEventAction(event("d", state = "live")))
    }

    @Test
    fun heroActionRanksAnyEventAboveAChannel() {
        val channel = SportsHomeChannelDto("2001", "XTV Deportes")
        assertEquals(SportsHeroAction.WATCH_EVENT, sportsHeroAction(event("a"), null))
        // Any event wins over a channel: an upcoming event gives EVENT_DETAILS even though a
        // channel is present.
        assertEquals(SportsHeroAction.EVENT_DETAILS, sportsHeroAction(event("b", state = "UPCOMING"), channel))
        // The channel is used only when there is no event, and with neither there is no action.
        assertEquals(SportsHeroAction.WATCH_CHANNEL, sportsHeroAction(null, channel))
        assertEquals(SportsHeroAction.NO_ACTION, sportsHeroAction(null, null))
        // An event is linked when its live channel id equals the channel's id (2001 in both); an
        // event on "9" is not.
        assertTrue(sportsHeroLinkedChannel(event("a"), channel))
        assertFalse(sportsHeroLinkedChannel(event("b", channel = "9"), channel))
    }

    @Test
    fun filtersMatchSportIgnoringCaseAndDatesInMexicoCity() {
        val late = event("a", sport = "FOOTBALL", start = "2026-12-16T03:00:00Z") // 15 Dec, 21:00 in Mexico City
        // A null filter matches every event.
        assertTrue(sportRelevant(late, null))
        // The value after "sport:" is compared ignoring case.
        assertTrue(sportRelevant(late, "sport:football"))
        assertFalse(sportRelevant(late, "sport:BASKETBALL"))
        // A "date:" key matches the event's day in Mexico City (15 Dec), not its UTC day (16 Dec).
        assertTrue(sportRelevant(late, "date:2026-12-15"))
        assertFalse(sportRelevant(late, "date:2026-12-16"))
        // A start time that cannot be parsed never matches a date filter.
        assertFalse(sportRelevant(event("b", start = "pronto"), "date:2026-12-16"))
        // An unknown key prefix such as "league:" matches nothing.
        assertFalse(sportRelevant(late, "league:x"))
    }
}
