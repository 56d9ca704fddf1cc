/*
 * Wraps the profiles gateway so every remote request runs through call. call rethrows cancellation
 * and turns any other failure into a ProfileException, with the ProfileError chosen by map from
 * the error body's code or the HTTP status; a ProfileException thrown by the block keeps its
 * error. Each public reader first checks ProfilesCapability.remoteEnabled and falls back to
 * DEFAULT_PROFILE. map calls
 * ProfilesCapability.suspendRemote when the server reports profiles disabled. The active profile
 * and the session-expired flag live in two StateFlows: getActive, activate and
 * setActiveProfileDirectly write the profile, call and getActive raise the flag, and activate,
 * setActiveProfileDirectly and clearSessionExpiredFlag lower it.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.ParentalUnlockRequest
import com.dortanor.xtv.data.network.ProfileActivateRequest
import com.dortanor.xtv.data.network.ProfileCreateRequest
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * Reads the account's profiles and the active profile from the server and
 * keeps the active profile and the session-expired state as flows.
 */
class ProfilesRepository(private val api: ProfilesGatewayV2) {

    /**
     * Null until getActive, activate or setActiveProfileDirectly stores a profile, and null again
     * after clearActiveProfile or an expired session in getActive.
     */
    private val _activeProfile = MutableStateFlow<ProfileDto?>(null)
    val activeProfile: StateFlow<ProfileDto?> = _activeProfile.asStateFlow()

    /** Whether the server reports a parental PIN as configured; set by [list]. */
    @Volatile
    var pinConfigured: Boolean? = null
        private set

    /** Set when the server reports an expired profile session. */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /**
     * A StateFlow emits only on change, so observers that react to true need the flag lowered
     * before a later expiry is seen as a new event.
     */
    fun clearSessionExpiredFlag() { _sessionExpired.value = false }

    /**
     * All profiles of the account. When profiles are disabled locally or the
     * server answers PROFILES_NOT_ENABLED, returns [DEFAULT_PROFILE] only.
     */
    suspend fun list(): List<ProfileDto> {
        // When remote profiles are off, the result is the default profile alone and no request is
        // sent.
        if (!ProfilesCapability.remoteEnabled) {
            return listOf(DEFAULT_PROFILE)
        }
        return try {
            call(pinSent = false) {
                val res = api.listProfiles()
                // Written only when the listing succeeds; a failed call or either fallback leaves
                // the previous value, so it stays null until one listing has succeeded.
                pinConfigured = res.pinConfigured
                res.items
            }
        } catch (e: ProfileException) {
            // Only NOT_ENABLED becomes the fallback. Every other error reaches the caller, and for
            // SESSION_EXPIRED call has already raised the flag.
            if (e.error == ProfileError.NOT_ENABLED) {
                listOf(DEFAULT_PROFILE)
            } else {
                throw e
            }
        }
    }

    /**
     * Single-call bootstrap of the profile list. When profiles are disabled
     * locally or the server answers PROFILES_NOT_ENABLED, returns
     * [DEFAULT_PROFILE] only.
     */
    suspend fun bootstrap(): List<ProfileDto> {
        if (!ProfilesCapability.remoteEnabled) return listOf(DEFAULT_PROFILE)
        return try {
            // Same fallback rules as list, but pinConfigured is not updated here.
            call(pinSent = false) { api.bootstrapProfiles().items }
        } catch (e: ProfileException) {
            if (e.error == ProfileError.NOT_ENABLED) listOf(DEFAULT_PROFILE) else throw e
        }
    }

    /**
     * Reads the active profile from the server.
     * Not enabled → [DEFAULT_PROFILE]; session expired → null and
     * [sessionExpired] is set.
     */
    suspend fun getActive(): ProfileDto? {
        if (!ProfilesCapability.remoteEnabled) {
            _activeProfile.value = DEFAULT_PROFILE
            return DEFAULT_PROFILE
        }
        return try {
            call(pinSent = false) {
                // The server's answer replaces the stored active profile before it is returned.
                val active = api.getActiveProfile().profile
                _activeProfile.value = active
                active
            }
        } catch (e: ProfileException) {
            when (e.error) {
                ProfileError.NOT_ENABLED -> {
                    _activeProfile.value = DEFAULT_PROFILE
                    DEFAULT_PROFILE
                }
                // Unlike the other methods, an expired session here clears the stored profile and
                // returns null instead of throwing.
                ProfileError.SESSION_EXPIRED -> {
                    _activeProfile.value = null
                    _sessionExpired.value = true
                    null
                }
                else -> throw e
            }
        }
    }

    /** Exchanges the parental PIN for a grant. */
    suspend fun unlockParental(profileId: String?, pin: String, purpose: String = "PROFILE_ENTRY"): String =
        call(pinSent = true) {
            // The trace event is recorded only after a grant has been obtained.
            val grant = api.unlockParental(ParentalUnlockRequest(pin, purpose, profileId)).effectiveGrant
                ?: throw ProfileException(ProfileError.PIN_INCORRECT)
            XtvTrace.event("PARENTAL_UNLOCK", profileId)
            grant
        }

    /**
     * Verifies the account parental PIN for the MANAGE purpose and returns the grant.
     * Wrong PIN → [ProfileError.PIN_INCORRECT]; 423 → LOCKED.
     */
    suspend fun unlockManage(pin: String): String = call(pinSent = true) {
        // Unlike unlockParental, no profile id is passed in the request.
        api.unlockParental(ParentalUnlockRequest(pin, "MANAGE")).effectiveGrant
            ?: throw ProfileException(ProfileError.PIN_INCORRECT)
    }

    /**
     * Creates a profile. [grant] is passed to the API as given.
     * 403 without grant → [ProfileError.PIN_REQUIRED]; 403 with a grant →
     * [ProfileError.PIN_INCORRECT].
     */
    suspend fun createProfile(
        name: String,
        role: String,
        avatarKey: String?,
        maxMaturityAge: Int,
        grant: String?
    ): ProfileDto = call(pinSent = grant != null) {
        // pinSent tells map how to read a bare 403: with a grant it becomes PIN_INCORRECT, and
        // without one it becomes PIN_REQUIRED.
        api.createProfile(grant, ProfileCreateRequest(name, role, avatarKey ?: "default", maxMaturityAge))
    }

    /** Activates a profile, optionally with an entry grant from the PIN unlock. */
    suspend fun activate(profileId: String, entryGrant: String? = null): ProfileActivateResultDto =
        call(pinSent = entryGrant != null) {
            // The gateway's response is not read; the result is built from profileId alone.
            api.activateProfile(profileId, ProfileActivateRequest(entryGrant))
            XtvTrace.event("PROFILE_ACTIVATED", profileId)
            // Optimistic update with only the id known.
            _activeProfile.value = ProfileDto(profileId, "")
            // A successful activation ends any expired session, so the flag drops together with
            // the profile change.
            _sessionExpired.value = false
            ProfileActivateResultDto(profileId)
        }

    /**
     * Performs the PIN unlock, then activates the profile with the resulting grant.
     * Wrong PIN → [ProfileError.PIN_INCORRECT].
     */
    suspend fun activateWithPin(profileId: String, pin: String): ProfileActivateResultDto {
        // If the unlock throws, activate is never reached. A grant is passed as entryGrant, so a
        // plain 403 on activation maps to PIN_INCORRECT.
        val grant = unlockParental(profileId, pin)
        return activate(profileId, grant)
    }

    /** Sets the active profile locally and clears the session-expired flag. */
    fun setActiveProfileDirectly(profile: ProfileDto) {
        // Makes no request; the activation trace event is still recorded.
        _activeProfile.value = profile
        _sessionExpired.value = false
        XtvTrace.event("PROFILE_ACTIVATED", profile.id)
    }

    /** Clears the active profile. */
    fun clearActiveProfile() {
        // The session-expired flag is left unchanged.
        _activeProfile.value = null
    }

    /** Runs [block], turning failures other than cancellation into a [ProfileException]. */
    private suspend fun <T> call(pinSent: Boolean, block: suspend () -> T): T {
        return try {
            block()
        } catch (ce: CancellationException) {
            // Cancellation is rethrown as it is, so it is neither mapped to an error nor able to
            // raise the session-expired flag.
            throw ce
        } catch (t: Throwable) {
            val error = map(t, pinSent)
            // Any wrapped call can raise the flag, not only getActive. For example, a 401 during
            // activate sets sessionExpired to true and still throws.
            if (error == ProfileError.SESSION_EXPIRED) _sessionExpired.value = true
            throw ProfileException(error, t)
        }
    }

    private fun extractErrorCode(t: HttpException): String? {
        return try {
            val body = t.response()?.errorBody()?.string().orEmpty()
            // Body shape: {"code":"PROFILE_ENTRY_PIN_REQUIRED",...} or
            // {"error":"PROFILES_NOT_ENABLED"}.
            val match = Regex("""\"(?:code|error)\"\s*:\s*\"([^\"]+)\"""").find(body)
            // The first "code" or "error" string field wins, so {"code":"INVALID_PIN"} yields
            // INVALID_PIN. Without such a field, a substring search looks for the three known
            // codes in this order.
            match?.groupValues?.get(1)
                ?: when {
                    body.contains("PROFILES_NOT_ENABLED") -> "PROFILES_NOT_ENABLED"
                    body.contains("PROFILE_SESSION_EXPIRED") -> "PROFILE_SESSION_EXPIRED"
                    body.contains("PROFILE_ENTRY_PIN_REQUIRED") -> "PROFILE_ENTRY_PIN_REQUIRED"
                    else -> null
                }
        } catch (_: Throwable) {
            // Any failure while reading or matching gives null, so map falls back to the HTTP
            // status.
            null
        }
    }

    private fun map(t: Throwable, pinSent: Boolean): ProfileError {
        return when (t) {
            is ProfileException -> t.error
            is IOException -> ProfileError.NETWORK
            is HttpException -> {
                // Body codes are checked before status codes. A 403 whose body names
                // PROFILE_ENTRY_PIN_REQUIRED is therefore PIN_REQUIRED even when pinSent is true.
                val code = extractErrorCode(t)
                when {
                    code == "PROFILES_NOT_ENABLED" -> {
                        // Profiles are turned off server-side: stop remote calls.
                        ProfilesCapability.suspendRemote()
                        ProfileError.NOT_ENABLED
                    }
                    code == "PROFILE_SESSION_EXPIRED" -> ProfileError.SESSION_EXPIRED
                    code == "PROFILE_ENTRY_PIN_REQUIRED" -> ProfileError.PIN_REQUIRED
                    code == "PIN_INCORRECT" || code == "INVALID_PIN" ||
                        code == "INCORRECT_PIN" || code == "PARENTAL_PIN_INVALID" -> ProfileError.PIN_INCORRECT
                    code == "DEVICE_AUTH_REQUIRED" -> ProfileError.SESSION_EXPIRED
                    // For example, a 401 with an unrecognised body code becomes SESSION_EXPIRED,
                    // and call then raises sessionExpired.
                    t.code() == 401 -> ProfileError.SESSION_EXPIRED
                    t.code() == 403 -> if (pinSent) ProfileError.PIN_INCORRECT else ProfileError.PIN_REQUIRED
                    // A bare 404 also means NOT_ENABLED, but unlike the body code it does not
                    // suspend remote calls.
                    t.code() == 404 -> ProfileError.NOT_ENABLED
                    t.code() == 423 -> ProfileError.LOCKED
                    t.code() in 500..599 -> ProfileError.SERVER
                    else -> ProfileError.UNKNOWN
                }
            }
            else -> ProfileError.UNKNOWN
        }
    }
}
