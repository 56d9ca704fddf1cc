/*
 * Pairs this device with the backend in two phases. getDeviceCode sends the installation id and
 * public key and remembers the returned pairing id. pollForToken checks that pairing's status,
 * signs the challenge with the stored key and exchanges the signature for a session, which it
 * saves before notifying the network layer. The two volatile fields carry state between the
 * phases, so polling only succeeds after a request made on the same instance. A successful
 * exchange or logout clears those fields.
 */
package com.dortanor.xtv.data.repository

import android.os.Build
import android.util.Log
import com.dortanor.xtv.data.network.DeviceValidatedProvider
import com.dortanor.xtv.data.network.NetworkFactory
import com.dortanor.xtv.data.network.PairingExchangeRequestDto
import com.dortanor.xtv.data.network.PairingGatewayV2
import com.dortanor.xtv.data.network.PairingRequestDto
import com.dortanor.xtv.data.security.AdultAccessSession
import com.dortanor.xtv.data.security.SecureTokenStore
import retrofit2.HttpException

/**
 * Device pairing against the backend: requests a pairing code, polls its status and
 * exchanges a signed challenge for a session token.
 */
class AuthRepositoryImpl(
    private val gateway: PairingGatewayV2,
    private val secureTokenStore: SecureTokenStore,
    private val networkFactory: NetworkFactory,
) : AuthRepository {
    companion object { private const val TAG = "XTV_PAIRING" }
    /**
     * Set by getDeviceCode and sent back in the exchange request; if it is null when a challenge
     * arrives, polling throws and a new code is needed.
     */
    @Volatile private var activeInstallationId: String? = null
    /**
     * The only pairing that pollForToken will act on; a newer request replaces it and logout
     * clears it, so polls for older ids return false.
     */
    @Volatile private var activePairingId: String? = null

    override suspend fun getDeviceCode(installationId: String): PairingTicket {
        require(installationId.isNotBlank()) { "installationId is required" }
        val publicKeyPem = secureTokenStore.getPublicKeyPem()
        Log.d(TAG, "request installationIdLen=${installationId.length} publicKeyPemLen=${publicKeyPem.length} appVersion=XTV RC392")
        val response = try {
            gateway.requestPairing(
                PairingRequestDto(
                    installationId = installationId,
                    deviceClass = "ANDROID_TV",
                    publicKeyPem = publicKeyPem,
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    os = "Android",
                    osVersion = Build.VERSION.RELEASE,
                    appVersion = "XTV RC392",
                    buildNumber = "392",
                )
            )
        } catch (e: HttpException) {
            // HTTP failures are rewrapped as IllegalStateException carrying the status code.
            Log.w(TAG, "request HTTP ${e.code()}")
            throw IllegalStateException("Pairing HTTP ${e.code()}", e)
        }
        // A blank code or pairing id leaves nothing to show or poll, so the request fails before
        // any state is stored.
        if (response.code.isBlank()) throw IllegalStateException("Backend returned an empty pairing code")
        if (response.pairingId.isBlank()) throw IllegalStateException("Backend returned an empty pairingId")
        // Assigned only after validation, so a failed request leaves any earlier pairing active.
        activeInstallationId = installationId
        activePairingId = response.pairingId
        Log.i(TAG, "pairing request accepted; pollInterval=${response.pollIntervalSeconds}")
        return PairingTicket(
            code = response.code,
            pairingId = response.pairingId,
            expiresAt = response.expiresAt,
            pollIntervalSeconds = response.pollIntervalSeconds,
            qrUrl = response.qrUrl?.takeIf { it.isNotBlank() },
        )
    }

    override suspend fun pollForToken(deviceCode: String, pairingId: String): Boolean {
        // A blank or superseded pairing id yields false rather than an error.
        if (pairingId.isBlank() || activePairingId != pairingId) return false
        val status = try {
            gateway.getPairingStatus(pairingId)
        } catch (e: HttpException) {
            Log.w(TAG, "status HTTP ${e.code()}")
            // Status errors are rethrown unchanged, unlike request and exchange errors, which are
            // wrapped.
            throw e
        }
        // Rechecked after each suspending call, because logout or a new request may have replaced
        // the pairing in the meantime.
        if (activePairingId != pairingId) return false
        // EXPIRED ends polling with an exception; any other non-AUTHORIZED status, or an
        // authorized one with no challenge, returns false to keep waiting.
        if (status.status.equals("EXPIRED", ignoreCase = true)) throw PairingExpiredException()
        if (!status.status.equals("AUTHORIZED", ignoreCase = true)) return false
        val challenge = status.challenge?.takeIf { it.isNotBlank() } ?: return false
        val installationId = activeInstallationId
            ?: throw IllegalStateException("Pairing session lost; request a new device code")
        // Signing shows the device holds the private half of the key sent in getDeviceCode.
        val proof = secureTokenStore.signChallenge(challenge)
        val exchange = try {
            gateway.exchangePairing(
                pairingId = pairingId,
                req = PairingExchangeRequestDto(installationId = installationId, challengeSignature = proof),
            )
        } catch (e: HttpException) {
            Log.w(TAG, "exchange HTTP ${e.code()}")
            throw IllegalStateException("Pairing exchange HTTP ${e.code()}", e)
        }
        if (activePairingId != pairingId) return false
        // A null accessToken falls back to deviceBearer, but a blank accessToken does not fall
        // back and leads to the exception.
        val accessToken = (exchange.accessToken ?: exchange.deviceBearer)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Backend authorized pairing but returned no access token")
        // The session is saved before the network layer is told, and pairing state is cleared only
        // after both calls succeed.
        secureTokenStore.saveSession(accessToken, exchange.refreshToken, exchange.expiresAt)
        networkFactory.sessionAuthenticated()
        activeInstallationId = null
        activePairingId = null
        return true
    }

    /**
     * Unlike hasStoredSession, this delegates to networkFactory instead of only checking that a
     * saved session exists.
     */
    override suspend fun hasValidToken(): Boolean = networkFactory.ensureActiveSession()

    override suspend fun hasStoredSession(): Boolean = secureTokenStore.loadSession() != null

    override suspend fun sessionState(): SessionState =
        secureTokenStore.loadSession().let { SessionState(it?.accessToken, it?.refreshToken) }

    /**
     * Ready once a session is stored and the provider account was validated from this device
     * (a VALID check); until then the connection center is shown.
     */
    override suspend fun isProfileReady(): Boolean = hasStoredSession() && DeviceValidatedProvider.validated

    override suspend fun logout() {
        activeInstallationId = null
        activePairingId = null
        secureTokenStore.clearToken()
        // Logout also resets process-wide adult access, live variant state and the validated
        // provider account, so none of it outlives the session.
        AdultAccessSession.clear()
        LiveVariantRegistry.clear()
        DeviceValidatedProvider.clear()
    }
}
