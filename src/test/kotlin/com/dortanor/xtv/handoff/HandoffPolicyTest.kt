/*
 * Checks HandoffPolicy's pure rules for content passed between phone and TV. They cover which send
 * request a playing item gives, how long the receiver pauses between polls, which action an
 * incoming intent maps to and when it is fresh, and when a profile switch needs a PIN.
 */
package com.dortanor.xtv.handoff

import com.dortanor.xtv.data.network.HandoffIntentDto
import com.dortanor.xtv.data.network.HandoffSendRequest
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.profiles.HandoffPolicy
import com.dortanor.xtv.data.profiles.HandoffPolicy.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HandoffPolicyTest {
    /**
     * Every intent built here has id h1 and content c1 at 5,000 ms unless a test overrides a
     * field.
     */
    private fun intent(catalog: String, seriesId: String? = null, position: Long = 5_000, profileId: String? = null, createdAt: Long = 0) =
        HandoffIntentDto("h1", catalog, "c1", position, seriesId, profileId = profileId, createdAt = createdAt)

    @Test
    fun sendRequestNeedsTheIdsOfItsDomain() {
        // A negative position is clamped to 0, and a series needs a non-blank series id or no
        // request is made. Live sends the fourth argument rather than the content id, with
        // position 0, and an unknown type gives null.
        assertEquals(HandoffSendRequest("MOVIES", "m1", 0L), HandoffPolicy.sendRequestFor("VOD_MOVIE", "m1", null, null, -4))
        assertEquals(HandoffSendRequest("SERIES", "e1", 9L, "s1"), HandoffPolicy.sendRequestFor("VOD_SERIES", "e1", "s1", null, 9))
        assertNull(HandoffPolicy.sendRequestFor("VOD_SERIES", "e1", " ", null, 9))
        assertEquals(HandoffSendRequest("LIVE", "ch", 0L), HandoffPolicy.sendRequestFor("LIVE", "x", null, "ch", 99))
        assertNull(HandoffPolicy.sendRequestFor("NONE", "m1", null, null, 0))
    }

    @Test
    fun pollPausesByResult() {
        // No status, or 204, with a second argument of 0 gives the 500 ms pause. 404 and 401 give
        // long fixed pauses, and larger second arguments give 8,000 ms at 3 and 30,000 ms at 9.
        assertEquals(500L, HandoffPolicy.pauseAfter(null, 0))
        assertEquals(500L, HandoffPolicy.pauseAfter(204, 0))
        assertEquals(300_000L, HandoffPolicy.pauseAfter(404, 1))
        assertEquals(60_000L, HandoffPolicy.pauseAfter(401, 1))
        assertEquals(8_000L, HandoffPolicy.pauseAfter(null, 3))
        assertEquals(30_000L, HandoffPolicy.pauseAfter(500, 9))
    }

    @Test
    fun intentsMapToActionsWithTheirPositionOnlyWhenCarried() {
        // Catalog matching ignores case. A series intent without a series id is ignored, as is an
        // unknown catalog, and carryPosition = false zeroes the position.
        assertEquals(Action.Movie("c1", 5_000), HandoffPolicy.actionFor(intent("movies")))
        assertEquals(Action.Episode("s1", "c1", 0), HandoffPolicy.actionFor(intent("SERIES", "s1"), carryPosition = false))
        assertEquals(Action.Ignore, HandoffPolicy.actionFor(intent("SERIES")))
        assertEquals(Action.Live("c1"), HandoffPolicy.actionFor(intent("LIVE")))
        assertEquals(Action.Ignore, HandoffPolicy.actionFor(intent("MUSIC")))
        // With profiles on, the position is carried only for an intent tied to a profile.
        assertFalse(HandoffPolicy.carryPosition(intent("MOVIES"), profilesEnabled = true))
        assertTrue(HandoffPolicy.carryPosition(intent("MOVIES", profileId = "p"), profilesEnabled = true))
        // An intent 100 s old at the given now is fresh and one 140 s old is not, so the cutoff
        // lies between the two.
        assertTrue(HandoffPolicy.isFresh(intent("MOVIES", createdAt = 100_000), 200_000))
        assertFalse(HandoffPolicy.isFresh(intent("MOVIES", createdAt = 60_000), 200_000))
    }

    @Test
    fun pinIsNeededForProtectedTargetsOrWhenAChildWidensToAnAdult() {
        val kids = ProfileDto("k", "Peques", isKids = true)
        val adult = ProfileDto("a", "Ana", role = "ADULT")
        val owner = ProfileDto("o", "Familia", role = "OWNER")
        // Kids to adult needs a PIN unless the third argument is false. Without a current profile
        // none is expected, even when it is true, and adult to owner needs one.
        assertTrue(HandoffPolicy.likelyNeedsPin(kids, adult, null))
        assertFalse(HandoffPolicy.likelyNeedsPin(kids, adult, false))
        assertFalse(HandoffPolicy.likelyNeedsPin(null, adult, true))
        assertTrue(HandoffPolicy.likelyNeedsPin(adult, owner, true))
    }
}
