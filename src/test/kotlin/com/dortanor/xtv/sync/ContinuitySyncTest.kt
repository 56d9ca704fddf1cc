/*
 * Checks the sync rules for continuity positions and profile items, using a fake ProfilesGatewayV2
 * and a clock set by hand. Failed puts wait in a per-profile outbox, and flushPending sends only
 * entries whose backoff has passed. Client errors are not queued, the outbox keeps the newest
 * update of an item, and a later mirror call also sends earlier pending items. now drives both the
 * outbox and ProfilesCapability, failure switches the gateway between answering and throwing, and
 * the two lists record what reached it.
 */
package com.dortanor.xtv.sync

import com.dortanor.xtv.data.network.ContinuityItemDto
import com.dortanor.xtv.data.network.ContinuityPutRequest
import com.dortanor.xtv.data.network.ProfileItemDto
import com.dortanor.xtv.data.network.ProfileItemPutRequest
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import com.dortanor.xtv.data.profiles.ContinuityBackoff
import com.dortanor.xtv.data.profiles.ContinuityOpId
import com.dortanor.xtv.data.profiles.ContinuityOutbox
import com.dortanor.xtv.data.profiles.ContinuityRepository
import com.dortanor.xtv.data.profiles.MemoryOutboxStore
import com.dortanor.xtv.data.profiles.ProfileItemsRepository
import com.dortanor.xtv.data.profiles.ProfilesCapability
import com.dortanor.xtv.data.profiles.ScopedContinuityOutbox
import java.io.IOException
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The outbox, backoff, op-id and profile-scope rules of continuity and profile-item sync. */
@RunWith(RobolectricTestRunner::class)
class ContinuitySyncTest {
    /**
     * Clock in ms shared by the outbox lambdas and ProfilesCapability; tests advance it by hand to
     * cross backoff deadlines.
     */
    private var now = 1_000_000L
    /** What the fake gateway does next: null answers 200, otherwise the exception is thrown. */
    private var failure: Exception? = null
    /**
     * Requests the fake accepted, in order; a request that threw is not recorded.
     */
    private val continuity = mutableListOf<ContinuityPutRequest>()
    private val items = mutableListOf<ProfileItemPutRequest>()

    /**
     * A dynamic proxy that throws on any call, so a gateway method a test does not expect fails
     * loudly instead of returning a default.
     */
    private val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProfilesGatewayV2::class.java)) { _, m, _ ->
        error("unexpected call ${m.name}")
    } as ProfilesGatewayV2

    /**
     * Delegates to unused and overrides only the two put methods the repositories call here.
     */
    private val gateway = object : ProfilesGatewayV2 by unused {
        override suspend fun putContinuity(req: ContinuityPutRequest): ContinuityItemDto {
            failure?.let { throw it }
            continuity += req
            return ContinuityItemDto(req.catalog, req.contentId, req.positionMs)
        }

        override suspend fun putItem(req: ProfileItemPutRequest): ProfileItemDto {
            failure?.let { throw it }
            items += req
            return ProfileItemDto(req.kind, req.catalog, req.contentId)
        }
    }

    /**
     * Builds a retrofit HttpException carrying the given status code and a "{}" body.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody()))

    @Before
    fun reset() = ProfilesCapability.resetForTest { now }

    @Test
    fun aPositionPutWhileOfflineWaitsInTheOutboxAndGoesOutOnTheNextFlushWithAStableOpId() = runBlocking {
        ProfilesCapability.contractVersion = 3
        val repo = ContinuityRepository(gateway, ScopedContinuityOutbox(MemoryOutboxStore(), { now }))
        repo.bindProfile("p1")
        failure = IOException("down")
        // On an I/O failure put returns null and queues the position instead of throwing.
        assertNull(repo.put("movie", "m1", 60_000, 600_000))
        assertEquals(1, repo.pendingCount())

        // Still down: the flush marks the entry failed, and it is not due again before the backoff.
        repo.flushPending()
        failure = null
        // The failed put and the failed flush both happen at now = 1_000_000, so the entry is due
        // at 1_000_000 + delayMs(1); one ms earlier the flush sends 0.
        now += ContinuityBackoff.delayMs(1) - 1
        assertEquals(0, repo.flushPending())
        now += 1
        assertEquals(1, repo.flushPending())
        assertEquals(0, repo.pendingCount())

        val sent = continuity.single()
        // The catalog "movie" is sent as "MOVIES".
        assertEquals("MOVIES", sent.catalog)
        assertEquals(60_000L, sent.positionMs)
        // The op id comes from the catalog, the content id and the time of the put (1_000_000),
        // not the time of the flush, so a retry carries the same id; another catalog gives another
        // id.
        assertEquals(ContinuityOpId.of("MOVIES", "m1", 1_000_000L), sent.opId)
        // 1_000_000 ms is 1000 s, which is 16 min 40 s after the epoch.
        assertEquals("1970-01-01T00:16:40Z", sent.clientUpdatedAt)
        assertNotEquals(ContinuityOpId.of("SERIES", "m1", 1_000_000L), sent.opId)
    }

    @Test
    fun onlyServerErrorsAreQueuedAndEachProfileFlushesOnlyItsOwnOutbox() = runBlocking {
        val repo = ContinuityRepository(gateway, ScopedContinuityOutbox(MemoryOutboxStore(), { now }))
        repo.bindProfile("p1")
        failure = http(503)
        // A 503 queues the put; a 400 is not queued and put throws, hence runCatching.
        repo.put("series", "e1", 30_000, 900_000)
        failure = http(400)
        runCatching { repo.put("series", "e2", 30_000, 900_000) }
        assertEquals(1, repo.pendingCount())

        failure = null
        // p2 sees an empty outbox while p1 has an entry, because each bound profile flushes only
        // its own.
        repo.bindProfile("p2")
        assertEquals(0, repo.flushPending())
        repo.bindProfile("p1")
        assertEquals(1, repo.flushPending())
        // Only e1 reached the gateway, since e2's 400 was dropped.
        assertEquals(listOf("e1"), continuity.map { it.contentId })
    }

    @Test
    fun theOutboxKeepsTheNewestUpdateOfAnItem() {
        val outbox = ContinuityOutbox()
        outbox.enqueue("MOVIES", "m1", 5_000, 100, false, updatedAtMs = 200, nowMs = 200)
        // The second update has an older updatedAtMs (100 < 200), so it does not replace the 5_000
        // position.
        outbox.enqueue("MOVIES", "m1", 1_000, 100, false, updatedAtMs = 100, nowMs = 300)
        assertEquals(5_000L, outbox.snapshot().single().positionMs)

        // An update queued while the older one was in flight survives that one's success.
        val inFlight = outbox.due(300).single()
        outbox.enqueue("MOVIES", "m1", 9_000, 100, false, updatedAtMs = 400, nowMs = 400)
        // Success is recorded for the in-flight version (updatedAtMs 200), so the newer 9_000
        // update at 400 stays queued and due.
        outbox.succeeded(inFlight.key, inFlight.updatedAtMs, 500)
        assertEquals(9_000L, outbox.due(500).single().positionMs)
    }

    @Test
    fun aFavouriteChangeMadeOfflineIsSentWithItsDeletionOnceTheGatewayAnswers() = runBlocking {
        // The profile id and the clock are passed as lambdas.
        val repo = ProfileItemsRepository(gateway, ScopedContinuityOutbox(MemoryOutboxStore(), { now }), { "p1" }, { now })
        failure = IOException("down")
        repo.mirror("FAVORITE", "MOVIES", "m1", deleted = false, state = "LIKE")
        assertEquals(1, repo.pendingCount())

        failure = null
        // Advancing by the first backoff delay makes the m1 entry due, so the next mirror sends m1
        // first and then s1.
        now += ContinuityBackoff.delayMs(1)
        repo.mirror("FAVORITE", "SERIES", "s1", deleted = true)
        assertEquals(0, repo.pendingCount())
        assertEquals(listOf("m1" to null, "s1" to true), items.map { it.contentId to it.deleted })
        // The queued entry kept its LIKE state until it was sent.
        assertEquals("LIKE", items.first().state)
    }
}
