/*
 * Runs ProviderDirectClient against a loopback HttpServer, where each path gives one kind of
 * provider reply, and checks the status label the client derives. It also checks
 * ProviderCheckPolicy's pure origin and backoff rules. The last test drives
 * ProviderConnectionRepository with an in-memory gateway that counts configuration fetches, can
 * refuse reports and hands out a request stamp. This shows when a check is repeated and when only
 * the report is resent. The server starts when the test instance is built and is stopped after
 * each test.
 */
package com.dortanor.xtv.auth

import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.network.ProviderAccessConfiguration
import com.dortanor.xtv.data.network.ProviderAccessGateway
import com.dortanor.xtv.data.network.ProviderAccessReceipt
import com.dortanor.xtv.data.network.ProviderAccessReport
import com.dortanor.xtv.data.network.ProviderAccessStatus
import com.dortanor.xtv.data.network.ProviderCheckPolicy
import com.dortanor.xtv.data.network.ProviderDirectClient
import com.dortanor.xtv.data.repository.ProviderConnectionRepository
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The provider account check made from the TV, and how its result is published and reported. */
// Robolectric: coroutines probe android.os.Build, which outside the sandbox breaks the app tests run after.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProviderCheckTest {
    /**
     * Port 0 lets the system pick a free port, which is read back for origin; 8 is the connection
     * backlog.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8).apply {
        fun reply(path: String, code: Int, type: String, body: String, location: String? = null) = createContext(path) { ex ->
            location?.let { ex.responseHeaders.add("Location", it) }
            ex.responseHeaders.add("Content-Type", type)
            val bytes = body.toByteArray()
            // HttpServer takes -1 as no body, which the empty redirect replies need; 0 would mean
            // a chunked body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Expiry one day ahead of and one day behind the current epoch second. This way "late" is
        // expired by its date alone and "expired" by its status alone.
        val future = System.currentTimeMillis() / 1000 + 86_400
        val past = System.currentTimeMillis() / 1000 - 86_400
        // Dates and limits arrive as JSON strings, so the client has to parse "2" into the Int
        // asserted below.
        fun info(auth: Int, status: String, exp: Long) =
            """{"user_info":{"auth":$auth,"status":"$status","exp_date":"$exp","max_connections":"2"}}"""
        reply("/ok/", 200, "application/json", info(1, "Active", future))
        reply("/late/", 200, "application/json", info(1, "Active", past))
        reply("/expired/", 200, "application/json", info(1, "Expired", future))
        reply("/banned/", 200, "application/json", info(0, "Active", future))
        reply("/html/", 200, "text/html", "<html>login</html>")
        reply("/geo/", 403, "application/json", """{"error":"FORCED_COUNTRY"}""")
        // The two redirects differ only in their target origin. One points back to this server;
        // the other points to a host under the reserved .invalid domain, which never resolves.
        reply("/hop/", 302, "text/plain", "", location = "/ok/player_api.php")
        reply("/away/", 302, "text/plain", "", location = "http://provider.invalid/player_api.php")
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    private val client = ProviderDirectClient(OkHttpClient())

    @After
    fun stop() {
        server.stop(0)
        // Clears what the checks left in DeviceValidatedProvider, so nothing carries into the next
        // test.
        DeviceValidatedProvider.clear()
    }

    private fun config(path: String, revision: String = "rev-1") = ProviderAccessConfiguration("acc", revision, "$origin/$path", "user", "pass")

    @Test
    fun directCheckLabelsEachKindOfReply() = runBlocking {
        val valid = client.check(config("ok"))
        assertEquals("VALID", valid.status)
        assertEquals(2, valid.maxConnections)
        assertTrue(valid.expirationDate!!.endsWith("Z"))
        assertEquals("EXPIRED", client.check(config("late")).status)
        assertEquals("EXPIRED", client.check(config("expired")).status)
        assertEquals("INVALID", client.check(config("banned")).status)
        assertEquals("HTML", client.check(config("html")).status)
        assertEquals("FORCED_COUNTRY", client.check(config("geo")).status)
        assertEquals("VALID", client.check(config("hop")).status)           // same-origin redirect is followed
        assertEquals("REDIRECT", client.check(config("away")).status)       // another origin is not
        // Nothing listens on loopback port 1, so the connection is refused. The client returns
        // UNREACHABLE as a result instead of throwing.
        assertEquals("UNREACHABLE", client.check(ProviderAccessConfiguration("acc", "r", "http://127.0.0.1:1", "u", "p")).status)
    }

    @Test
    fun redirectOriginAndRetryDelays() {
        // A relative Location counts as the same origin. A changed scheme or port does not, and a
        // missing Location never does.
        assertTrue(ProviderCheckPolicy.sameOrigin("http://a.example:8080/x/player_api.php", "/y"))
        assertFalse(ProviderCheckPolicy.sameOrigin("http://a.example/x", "https://a.example/x"))
        assertFalse(ProviderCheckPolicy.sameOrigin("http://a.example/x", "http://a.example:81/x"))
        assertFalse(ProviderCheckPolicy.sameOrigin("http://a.example/x", null))
        // For UNREACHABLE the delay is two minutes at attempts 0 and 1, then doubles to 480,000 ms
        // at attempt 3. From attempt 4 it is capped at 900,000 ms, since doubling again would give
        // 960,000.
        assertEquals(listOf(120_000L, 120_000L, 240_000L, 480_000L, 900_000L, 900_000L),
            listOf(0, 1, 2, 3, 4, 9).map { ProviderCheckPolicy.retryMs("UNREACHABLE", it) })
        assertEquals(900_000L, ProviderCheckPolicy.retryMs("EXPIRED", 0))
    }

    /**
     * Stands in for the backend. configuration() counts its calls and points at the current path,
     * report() records each report or throws while acceptReports is off, and status() hands out
     * requestedAt. Changing requestedAt is how a test makes a new check request.
     */
    private class FakeGateway(var path: String, val origin: String) : ProviderAccessGateway {
        var requestedAt = "t1"
        var configurations = 0
        var acceptReports = true
        val reports = mutableListOf<ProviderAccessReport>()
        override suspend fun configuration(): ProviderAccessConfiguration {
            configurations++
            return ProviderAccessConfiguration("acc", "rev-1", "$origin/$path", "user", "pass")
        }
        override suspend fun report(input: ProviderAccessReport): ProviderAccessReceipt {
            if (!acceptReports) throw IOException("offline")
            reports += input
            return ProviderAccessReceipt(true, "now", input.status)
        }
        override suspend fun status() = ProviderAccessStatus("rev-1", requestedAt)
    }

    @Test
    fun repositoryChecksOncePerRequestAndResendsUnsentReports() = runBlocking {
        val gateway = FakeGateway("expired", origin)
        val repository = ProviderConnectionRepository(gateway, client)
        // Reports fail on this first check, yet the result must still be published in state while
        // nothing reaches the gateway.
        gateway.acceptReports = false
        repository.check()
        assertEquals("EXPIRED", repository.state.value.status)
        assertFalse(repository.state.value.checking)
        assertTrue(gateway.reports.isEmpty())

        // The same request again: no new check, but the unsent report goes out.
        gateway.acceptReports = true
        repository.check()
        // There is still only one configuration fetch, because the unchanged requestedAt made the
        // second call only resend the stored EXPIRED report with its revision.
        assertEquals(1, gateway.configurations)
        assertEquals(listOf("EXPIRED"), gateway.reports.map { it.status })
        assertEquals("rev-1", gateway.reports.single().revision)

        // A retry from the screen forces a new check; a new request from the gateway does too.
        gateway.path = "ok"
        repository.check(force = true)
        assertEquals("VALID", repository.state.value.status)
        gateway.path = "banned"
        gateway.requestedAt = "t2"
        repository.check()
        // Three fetches in all: the forced retry and the new stamp "t2" each ran a check, and each
        // result was reported once, in order.
        assertEquals(3, gateway.configurations)
        assertEquals(listOf("EXPIRED", "VALID", "INVALID"), gateway.reports.map { it.status })
        // An INVALID result is reported without a connection limit.
        assertNull(gateway.reports.last().maxConnections)
    }
}
