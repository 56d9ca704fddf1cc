/*
 * Tests how OtaForegroundCheckPolicy shares update checks across sessions. The policy runs on its
 * own supervisor scope on Dispatchers.Default, and fetches counts how many fetch lambdas actually
 * ran.
 */
package com.dortanor.xtv.ota

import com.dortanor.xtv.ui.updates.OtaCheck
import com.dortanor.xtv.ui.updates.OtaForegroundCheckPolicy
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaForegroundCheckPolicyTest {
    private val policy = OtaForegroundCheckPolicy(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    private val fetches = AtomicInteger()

    @Test
    fun aRunningCheckIsSharedAndAFinishedOneServesOnlyItsSession() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val slow: suspend () -> OtaCheck = { fetches.incrementAndGet(); gate.await(); OtaCheck.Current }
        // UNDISPATCHED runs each check up to its first suspension, so both calls are in flight
        // before the gate opens.
        val first = async(start = CoroutineStart.UNDISPATCHED) { policy.check(1, slow) }
        val second = async(start = CoroutineStart.UNDISPATCHED) { policy.check(2, slow) }
        gate.complete(Unit)
        assertEquals(OtaCheck.Current to OtaCheck.Current, first.await() to second.await())
        // A single fetch for both sessions shows that the second call joined the first one.
        assertEquals(1, fetches.get())
        // The shared check now belongs to session 2, the last to ask.
        policy.check(2) { fetches.incrementAndGet(); OtaCheck.Current }
        assertEquals(1, fetches.get())
        // Session 3 differs from the owning session 2, so a new fetch runs.
        policy.check(3) { fetches.incrementAndGet(); OtaCheck.Failed("x") }
        assertEquals(2, fetches.get())
    }

    @Test
    fun aCancelledCheckIsStartedAgainInTheSameSession() = runBlocking {
        // The fetch throws CancellationException, and the exception reaches the caller.
        val cancelled = runCatching { policy.check(1) { fetches.incrementAndGet(); throw CancellationException("gone") } }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
        // The same session fetches again instead of reusing the cancelled check.
        assertEquals(OtaCheck.Current, policy.check(1) { fetches.incrementAndGet(); OtaCheck.Current })
        assertEquals(2, fetches.get())
    }
}
