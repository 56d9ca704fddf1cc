package com.dortanor.xtv.auth

import com.dortanor.xtv.data.network.SessionCredentials
import com.dortanor.xtv.data.network.SessionRenewalCoordinator
import com.dortanor.xtv.data.network.SessionStore
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response

/** How a 401 is turned into a new session, or into the end of the session. */
// Robolectric: coroutines probe android.os.Build, which outside the sandbox breaks the app tests run after.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionRenewalTest {
    private class MemoryStore(var session: SessionCredentials?) : SessionStore {
        override suspend fun loadSession() = session
        override fun snapshot() = session
        override suspend fun replaceSession(expected: SessionCredentials, replacement: SessionCredentials?): Boolean {
            if (session != expected) return false
            session = replacement
            return true
        }
    }

    private val old = SessionCredentials("at-old", "rt-old", 0)
    private val new = SessionCredentials("at-new", "rt-new", 0)
    private var now = 0L

    private fun rejected(code: String) = HttpException(Response.error<Any>(401, """{"code":"$code"}""".toResponseBody()))

    @Test
    fun renewsOnceAndHandsTheNewTokenToLaterCallers() = runBlocking {
        val store = MemoryStore(old)
        var exchanges = 0
        val coordinator = SessionRenewalCoordinator(store, { exchanges++; new })
        assertEquals("at-new", coordinator.renew("at-old"))
        // A second request that failed with the old token gets the renewed one without a new exchange.
        assertEquals("at-new", coordinator.renew("at-old"))
        assertEquals(1, exchanges)
        assertEquals(new, store.session)
        assertFalse(coordinator.sessionExpired.value)
    }

    @Test
    fun refusedRefreshEndsTheSessionButTransientFailuresDoNot() = runBlocking {
        val store = MemoryStore(old)
        var failure: Exception = IOException("offline")
        var exchanges = 0
        val coordinator = SessionRenewalCoordinator(store, { exchanges++; throw failure }, nowMillis = { now })

        // Network trouble: the session stays, and the same token is not retried for five seconds.
        assertNull(coordinator.renew("at-old"))
        assertNull(coordinator.renew("at-old"))
        assertEquals(1, exchanges)
        assertEquals(old, store.session)
        assertFalse(coordinator.sessionExpired.value)

        // An unknown 401 reason is transient too.
        now = 6_000
        failure = rejected("SOMETHING_ELSE")
        assertNull(coordinator.renew("at-old"))
        assertEquals(old, store.session)

        // The server refuses the refresh token: the session is cleared and expiry is raised.
        now = 12_000
        failure = rejected("INVALID_REFRESH_TOKEN")
        assertNull(coordinator.renew("at-old"))
        assertNull(store.session)
        assertTrue(coordinator.sessionExpired.value)
        coordinator.authenticated()
        assertFalse(coordinator.sessionExpired.value)
    }
}
