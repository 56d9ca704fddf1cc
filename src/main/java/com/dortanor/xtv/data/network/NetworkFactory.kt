/*
 * Builds the HTTP clients and Retrofit gateways: an unauthenticated client for pairing calls and
 * authenticated clients for content, profiles and provider access. On authenticated requests an
 * interceptor adds the stored access token and optional adult and parental access headers. On a
 * 401, the authenticator asks the renewal coordinator for a new token and retries once. The
 * coordinator's refresh lambda calls the pairing gateway, and ensureActiveSession lets callers
 * renew early when the token is near expiry.
 */
package com.dortanor.xtv.data.network

import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.data.security.SecureTokenStore
import com.dortanor.xtv.data.security.XtvParentalAccessSession
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class NetworkFactory(
    private val secureStore: SecureTokenStore
) {
    /**
     * Unknown fields in responses are ignored instead of failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val contentType = "application/json".toMediaType()

    /**
     * Built on the refresh lambda's first call and then reused, so renewal always goes through the
     * unauthenticated client.
     */
    private val renewalGateway: PairingGatewayV2 by lazy {
        createPairingGateway()
    }

    /**
     * With no usable refresh token, the device proves itself by signing a server challenge;
     * otherwise the refresh token is exchanged. If expiresAt fails to parse as an ISO-8601
     * instant, the expiry is stored as null.
     */
    private val renewal = SessionRenewalCoordinator(
        store = secureStore,
        exchange = { current ->
            val response = if (current.refreshToken.isNullOrBlank()) {
                val installationId = secureStore.installationId()
                // The challenge must be fetched first, because the signature covers that exact
                // challenge string.
                val challenge = renewalGateway
                    .createSessionChallenge(DeviceSessionChallengeRequest(installationId))
                    .challenge
                renewalGateway.createDeviceSession(
                    DeviceSessionProofRequest(
                        installationId = installationId,
                        deviceClass = "ANDROID_TV",
                        challenge = challenge,
                        signature = secureStore.signChallenge(challenge)
                    )
                )
            } else {
                renewalGateway.refreshDeviceSession(
                    DeviceSessionRefreshRequest(current.refreshToken)
                )
            }
            SessionCredentials(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                expiresAtMillis = runCatching { Instant.parse(response.expiresAt).toEpochMilli() }.getOrNull()
            )
        }
    )
    val sessionExpired: StateFlow<Boolean> = renewal.sessionExpired

    fun sessionAuthenticated() = renewal.authenticated()

    suspend fun ensureActiveSession(): Boolean {
        val current = secureStore.loadSession() ?: return false
        // A null expiry counts as 0, so it always triggers renewal. Example: an expiry 90 seconds
        // away returns true with no network call; one 30 seconds away falls through to renewal.
        if ((current.expiresAtMillis ?: 0L) > System.currentTimeMillis() + 60_000L) return true
        // Success is judged by whether the store still holds a session afterwards, not by the
        // renewal's return value.
        renewal.renew(current.accessToken)
        return secureStore.snapshot() != null
    }

    /**
     * Has no interceptor or authenticator, so pairing and renewal calls never carry a bearer
     * token.
     */
    val publicClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .callTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun createPairingGateway(): PairingGatewayV2 {
        // Retrofit rejects base URLs without a trailing slash, so one is added if missing.
        val publicBaseUrl = XtvEndpoints.pairingBaseUrl.let {
            if (it.endsWith("/")) it else "$it/"
        }

        return Retrofit.Builder()
            .baseUrl(publicBaseUrl)
            .client(publicClient)
            .addConverterFactory(
                json.asConverterFactory(contentType)
            )
            .build()
            .create(PairingGatewayV2::class.java)
    }

    fun createContentGateway(): ContentGatewayV2 {
        return authenticatedRetrofit().create(ContentGatewayV2::class.java)
    }

    fun createProfilesGateway(): ProfilesGatewayV2 {
        return authenticatedRetrofit().create(ProfilesGatewayV2::class.java)
    }

    fun createProviderAccessGateway(): ProviderAccessGateway {
        return authenticatedRetrofit().create(ProviderAccessGateway::class.java)
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit instance.
     */
    private fun authenticatedRetrofit(): Retrofit {
        val baseUrl = XtvEndpoints.apiBaseUrl.let {
            if (it.endsWith("/")) it else "$it/"
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .retryOnConnectionFailure(true)
            .callTimeout(35, TimeUnit.SECONDS)
            .authenticator { _, response ->
                // Stop retrying once two 401 responses have been seen in this chain.
                val previousAttempts = generateSequence(response) { it.priorResponse }
                    .count { it.code == 401 }
                // The count includes the current response. The first 401 therefore retries, and a
                // second 401 in the same chain returns null, which hands that 401 to the caller.
                if (previousAttempts >= 2) return@authenticator null
                // The token that failed is passed to the coordinator. A missing or blank
                // Authorization header means no retry.
                val failedToken = response.request.header("Authorization")?.removePrefix("Bearer ")
                // This blocks the OkHttp thread while renewal runs. If renewal times out after 21
                // seconds it yields null and the request is not retried. The 35-second call
                // timeout still limits the whole exchange.
                val replacement = failedToken?.takeIf { it.isNotBlank() }?.let { runBlocking { withTimeoutOrNull(21_000L) { renewal.renew(it) } } }
                replacement?.let { response.request.newBuilder().header("Authorization", "Bearer ${it}") }?.build()
            }
            .addInterceptor { chain ->
                val accessToken = secureStore.snapshot()?.accessToken
                val builder = chain.request().newBuilder()
                builder.header("Accept", "application/json")
                // When no token is stored, the request goes out without Authorization, and any 401
                // that follows is not retried.
                if (!accessToken.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer $accessToken")
                }

                // The adult and parental headers are added only when their sessions hold a
                // non-blank token.
                AdultAccessSession.currentAccessToken()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { adultAccessToken ->
                        builder.header("X-Xtv-Adult-Access", adultAccessToken)
                    }

                XtvParentalAccessSession.current()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { parentalAccessToken ->
                        builder.header("X-Xtv-Parental-Access", parentalAccessToken)
                    }

                chain.proceed(builder.build())
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(
                json.asConverterFactory(contentType)
            )
            .build()
    }
}
