/*
 * Checks the player's pure rules with plain asserts and no Android runtime: which URL the player
 * gets, how a failure maps to a recovery, where zapping lands in a channel list, the one-shot gate
 * for moving to the next episode, and when a saved player envelope may be restored. Each test
 * calls the rule functions directly with fixed inputs.
 */
package com.dortanor.xtv.player

import androidx.media3.common.PlaybackException
import com.dortanor.xtv.data.local.ChannelEntity
import com.dortanor.xtv.data.network.PlaybackUrlPolicy
import com.dortanor.xtv.ui.player.PlayerResumeEnvelope
import com.dortanor.xtv.ui.player.PlayerReturnContext
import com.dortanor.xtv.ui.player.decodePlayerResume
import com.dortanor.xtv.ui.player.encodePlayerResume
import com.dortanor.xtv.ui.player.mayRestorePlayer
import com.dortanor.xtv.ui.player.playerResumeScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun urlPolicyPrefersDirectApiUrlsThenTheValidatedProviderStream() {
        // A ticket is an API play URL; choose swaps it for the local stream only when the account
        // is validated.
        val ticket = "https://api.example/api/v1/content/live/play/t1"
        // The base ends in a slash and the stream path carries a folder and a query, yet the
        // expected URL keeps just the id 1001 after live/user/pw, so both are stripped.
        val local = PlaybackUrlPolicy.localLiveTs("http://prov.example:8080/", "user", "pw", "streams/1001?x=1")
        assertEquals("http://prov.example:8080/live/user/pw/1001", local)
        // A URL that is not a play ticket is kept as is, even with a validated account and a local
        // stream at hand.
        assertEquals("https://cdn.example/a.m3u8", PlaybackUrlPolicy.choose("https://cdn.example/a.m3u8", local, true))
        assertEquals(local, PlaybackUrlPolicy.choose(ticket, local, accountValidated = true))
        assertEquals(ticket, PlaybackUrlPolicy.choose(ticket, local, accountValidated = false))
        // Credentials already in the base URL, or a blank password, give null instead of a local
        // URL.
        assertNull(PlaybackUrlPolicy.localLiveTs("http://a:b@prov.example", "user", "pw", "1"))
        assertNull(PlaybackUrlPolicy.localLiveTs("http://prov.example", "user", " ", "1"))
        // The stored extension mp4 is replaced by the given one, and the leading dot of ".mkv" is
        // not doubled.
        assertEquals(
            "http://prov.example/movie/user/pw/m101.mkv",
            PlaybackUrlPolicy.localVodUrl("http://prov.example", "movie", "user", "pw", "vod/m101.mp4", ".mkv"),
        )
        // The kind "live" gives no VOD URL.
        assertNull(PlaybackUrlPolicy.localVodUrl("http://prov.example", "live", "user", "pw", "1", "ts"))
    }

    @Test
    fun recoveryLetsTheHttpStatusDecideBeforeTheErrorCode() {
        // This code alone would mean a transport retry; the status below overrides it, so 403
        // reauthorizes and 404 is terminal.
        val network = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        assertEquals(PlaybackRecovery.REAUTHORIZE, playbackRecovery(network, 403))
        assertEquals(PlaybackRecovery.RETRY_TRANSPORT, playbackRecovery(network, 503))
        // Status 429 retries even when the error code is 0.
        assertEquals(PlaybackRecovery.RETRY_TRANSPORT, playbackRecovery(0, 429))
        assertEquals(PlaybackRecovery.TERMINAL, playbackRecovery(network, 404))
        // With no status the error code decides: a network failure retries, behind-live-window
        // jumps to the live edge, a decoding failure restarts the player and a malformed container
        // is terminal.
        assertEquals(PlaybackRecovery.RETRY_TRANSPORT, playbackRecovery(network, null))
        assertEquals(PlaybackRecovery.LIVE_EDGE, playbackRecovery(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, null))
        assertEquals(PlaybackRecovery.RESTART_PLAYER, playbackRecovery(PlaybackException.ERROR_CODE_DECODING_FAILED, null))
        assertEquals(PlaybackRecovery.TERMINAL, playbackRecovery(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, null))
    }

    @Test
    fun zappingWrapsAtBothEnds() {
        val channels = listOf("a", "b", "c").map { ChannelEntity(it, it) }
        assertEquals("b", liveZapTarget(channels, "a", 1)?.streamId)
        assertEquals("a", liveZapTarget(channels, "c", 1)?.streamId)
        assertEquals("c", liveZapTarget(channels, "a", -1)?.streamId)
        // An id missing from the list still yields a channel: stepping back from it lands on the
        // last one.
        assertEquals("c", liveZapTarget(channels, "unknown", -1)?.streamId)
        assertNull(liveZapTarget(emptyList(), "a", 1))
    }

    @Test
    fun episodeAdvanceIsClaimedOnceUntilItFailsOrIsReset() {
        // A claim on the same pair of keys succeeds once and then stays held.
        val gate = EpisodeAdvanceGate()
        assertTrue(gate.claim("r1", "e2"))
        assertFalse(gate.claim("r1", "e2"))
        // Failing a different second key leaves the claim held; failing the same pair releases it,
        // and reset releases it too.
        gate.failed("r1", "other")
        assertFalse(gate.claim("r1", "e2"))
        gate.failed("r1", "e2")
        assertTrue(gate.claim("r1", "e2"))
        gate.reset()
        assertTrue(gate.claim("r1", "e2"))
    }

    @Test
    fun aSavedPlayerIsRestoredOnlyForTheSameSessionAndWhileNothingPlays() {
        // The envelope is round-tripped through encode and decode, so the checks run on what a
        // restore would read.
        val saved = PlayerResumeEnvelope(playerResumeScope("refresh-1")!!, PlayerReturnContext("MOVIES::movie::m1", "MOVIES", "m1"), "VOD_MOVIE", "T")
        val envelope = decodePlayerResume(encodePlayerResume(saved))!!
        assertTrue(mayRestorePlayer(envelope, playerResumeScope("refresh-1"), playbackActive = false))
        assertFalse(mayRestorePlayer(envelope, playerResumeScope("refresh-2"), playbackActive = false))
        assertFalse(mayRestorePlayer(envelope, playerResumeScope("refresh-1"), playbackActive = true))
        // A scope built from null never matches the saved one.
        assertFalse(mayRestorePlayer(envelope, playerResumeScope(null), playbackActive = false))
        assertNull(decodePlayerResume("{broken"))
    }
}
