/*
 * Drives ProfilesRepository against an in-process HTTP server that answers each "METHOD path" from
 * a table the tests fill, and checks how statuses and server codes become ProfileError values, the
 * session-expired flag and the pause of remote calls when profiles are off. Server, Retrofit
 * gateway and repository are built per test instance. ProfilesCapability reads its time through
 * the lambda given in init, so a test moves time by changing clock, and stop restores it. Each
 * test sets replies before the call it exercises, and served lets it assert what was or was not
 * sent.
 */
package com.dortanor.xtv.profiles

import androidx.compose.runtime.mutableStateOf
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import com.dortanor.xtv.data.profiles.DEFAULT_PROFILE
import com.dortanor.xtv.data.profiles.ProfileError
import com.dortanor.xtv.data.profiles.ProfileException
import com.dortanor.xtv.data.profiles.ProfilesCapability
import com.dortanor.xtv.data.profiles.ProfilesRepository
import com.dortanor.xtv.ui.profiles.activateProfileWithPin
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** ProfilesRepository's error rules: PIN and lock answers, expired sessions, profiles turned off. */
// Robolectric: coroutines probe android.os.Build, which outside the sandbox breaks the app tests run after.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfilesRulesTest {
    /** "METHOD path" → status and body; requests are logged as "METHOD path". */
    private val replies = Collections.synchronizedMap(HashMap<String, Pair<Int, String>>())
    /**
     * Each request key is recorded before its reply is looked up, so unanswered requests are
     * logged too.
     */
    private val served = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 lets the OS choose a free port, read back through server.address for the base URL; 8
     * is the connection backlog.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8).apply {
        createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            served += key
            // Unmatched requests get 404 with code NOT_FOUND, which the last profiles test shows
            // is read as not enabled without pausing remote calls.
            val (code, body) = replies[key] ?: (404 to """{"code":"NOT_FOUND"}""")
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body, used for an empty reply; otherwise
            // the exact byte count is sent.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The Json converter ignores unknown keys, so reply bodies may carry fields the DTOs lack.
     */
    private val repository = ProfilesRepository(
        Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/").client(OkHttpClient())
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build().create(ProfilesGatewayV2::class.java),
    )
    /**
     * Fake time for ProfilesCapability; the cooldown test adds SUSPEND_COOLDOWN_MS to it to get
     * past the pause without waiting.
     */
    private var clock = 1_000L

    init {
        ProfilesCapability.resetForTest { clock }
    }

    @After
    fun stop() {
        // ProfilesCapability is reached as a single object, so its pause state and clock are reset
        // here to keep them from reaching later tests.
        server.stop(0)
        ProfilesCapability.resetForTest()
    }

    /**
     * Returns the error of the thrown ProfileException; if block returns, fail throws an
     * AssertionError that this catch does not take, and error("") only gives the try a type.
     */
    private suspend fun errorOf(block: suspend () -> Unit): ProfileError =
        try { block(); fail("no error"); error("") } catch (e: ProfileException) { e.error }

    @Test
    fun pinAndLockAnswers() = runBlocking {
        // A 403 with PIN_INCORRECT from the unlock step must stop activateWithPin before any
        // activation is posted.
        replies["POST /parental/unlock"] = 403 to """{"code":"PIN_INCORRECT"}"""
        assertEquals(ProfileError.PIN_INCORRECT, errorOf { repository.activateWithPin("p-kids", "9999") })
        assertFalse("activation must wait for the PIN", served.contains("POST /profiles/p-kids/activate"))
        replies["POST /parental/unlock"] = 423 to """{"code":"PIN_LOCKED"}"""
        // A 423 with PIN_LOCKED becomes LOCKED.
        assertEquals(ProfileError.LOCKED, errorOf { repository.unlockManage("1234") })
        // An answer without a grant is a wrong PIN as well.
        replies["POST /parental/unlock"] = 200 to "{}"
        assertEquals(ProfileError.PIN_INCORRECT, errorOf { repository.unlockManage("1234") })

        // A bare 403 on creation means a PIN is missing without a grant, and a wrong one with it.
        replies["POST /profiles"] = 403 to """{"code":"PARENTAL_GRANT_REQUIRED"}"""
        // The same 403 gives two answers: with no grant passed it is PIN_REQUIRED, with an old
        // grant it is PIN_INCORRECT.
        assertEquals(ProfileError.PIN_REQUIRED, errorOf { repository.createProfile("Ana", "ADULT", null, 18, null) })
        assertEquals(ProfileError.PIN_INCORRECT, errorOf { repository.createProfile("Ana", "ADULT", null, 18, "g-old") })
        // The server's own code wins over the status.
        replies["POST /profiles/p-owner/activate"] = 403 to """{"code":"PROFILE_ENTRY_PIN_REQUIRED"}"""
        // A grant is passed here, which by the rule above would make a bare 403 read as
        // PIN_INCORRECT.
        assertEquals(ProfileError.PIN_REQUIRED, errorOf { repository.activate("p-owner", "g-used") })

        // With a grant in the unlock reply, activateWithPin goes on to post the activation and
        // updates activeProfile.
        replies["POST /parental/unlock"] = 200 to """{"grant":"g-1","entryGrant":"g-1"}"""
        replies["POST /profiles/p-owner/activate"] = 200 to """{"profileId":"p-owner","active":true}"""
        assertEquals("p-owner", repository.activateWithPin("p-owner", "1234").profileId)
        assertEquals("p-owner", repository.activeProfile.value?.id)
    }

    @Test
    fun expiredSessionRaisesTheFlag() = runBlocking {
        replies["GET /profiles/active"] = 401 to """{"code":"INVALID_ACCESS_TOKEN"}"""
        // A 401 makes getActive return null rather than throw, and raises sessionExpired.
        assertNull(repository.getActive())
        assertTrue(repository.sessionExpired.value)
        // Cleared so the next assertion proves that activate raises the flag on its own.
        repository.clearSessionExpiredFlag()
        replies["POST /profiles/p-kids/activate"] = 401 to """{"code":"DEVICE_AUTH_REQUIRED"}"""
        // A 401 with a different code still becomes SESSION_EXPIRED.
        assertEquals(ProfileError.SESSION_EXPIRED, errorOf { repository.activate("p-kids") })
        assertTrue(repository.sessionExpired.value)
    }

    @Test
    fun profilesNotEnabledFallsBackToTheDefaultProfileAndPausesRemoteCalls() = runBlocking {
        // The not-enabled marker comes under "error", not "code".
        replies["GET /profiles"] = 404 to """{"error":"PROFILES_NOT_ENABLED"}"""
        assertEquals(listOf(DEFAULT_PROFILE), repository.list())
        // The first not-enabled answer pauses remote calls.
        assertFalse(ProfilesCapability.remoteEnabled)
        // While paused nothing is asked of the server.
        served.clear()
        // While paused, bootstrap and getActive both answer with the default profile and no
        // request reaches the server.
        assertEquals(listOf(DEFAULT_PROFILE), repository.bootstrap())
        assertEquals(DEFAULT_PROFILE, repository.getActive())
        assertTrue(served.isEmpty())
        // Ten minutes later the server is asked again.
        clock += ProfilesCapability.SUSPEND_COOLDOWN_MS
        replies["GET /profiles"] = 200 to """{"items":[{"id":"p-owner","name":"Familia","isOwner":true}],"pinConfigured":true}"""
        // After the cooldown the list call reaches the server again, and pinConfigured is taken
        // from that reply.
        assertEquals(listOf("p-owner"), repository.list().map { it.id })
        assertEquals(true, repository.pinConfigured)

        // A plain 404 (no such code) is not-enabled too, but does not pause remote calls.
        replies["GET /profiles"] = 404 to """{"code":"NOT_FOUND"}"""
        // The list still falls back to the default profile.
        assertEquals(listOf(DEFAULT_PROFILE), repository.list())
        assertTrue(ProfilesCapability.remoteEnabled)
    }

    @Test
    fun thePinDialogKeepsALockedProfileAndFallsBackToTheDefaultWhenProfilesAreOff() = runBlocking {
        // The dialog starts open on the owner's PIN prompt.
        val owner = ProfileDto(id = "p-owner", name = "Familia", isOwner = true)
        val dialog = mutableStateOf<ProfileDto?>(owner)
        val error = mutableStateOf<String?>(null)
        val chosen = mutableListOf<ProfileDto>()
        // The same collector is passed for two callback arguments, so chosen records any profile
        // handed to either.
        suspend fun enter() = activateProfileWithPin(repository, owner, "1234", chosen::add, chosen::add, mutableStateOf(false), error, dialog)

        replies["POST /parental/unlock"] = 423 to """{"code":"PIN_LOCKED"}"""
        // A locked PIN sets the error text, keeps the dialog on the owner and chooses nothing.
        enter()
        assertEquals("Demasiados intentos. Perfil bloqueado.", error.value)
        assertEquals(owner, dialog.value)
        assertTrue(chosen.isEmpty())

        replies["POST /parental/unlock"] = 404 to """{"error":"PROFILES_NOT_ENABLED"}"""
        // Not enabled on unlock closes the dialog, clears the error and chooses DEFAULT_PROFILE,
        // which also becomes the repository's active profile.
        enter()
        assertNull(dialog.value)
        assertNull(error.value)
        assertEquals(listOf(DEFAULT_PROFILE), chosen)
        assertEquals(DEFAULT_PROFILE, repository.activeProfile.value)
    }
}
