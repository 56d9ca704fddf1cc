/*
 * Turns a handoff's target profile id into an outcome that tells the caller whether to navigate,
 * prompt for a PIN, or give up. The caller runs ensure first; on NeedsPin it collects a PIN and
 * passes the same profile to unlock. Both paths switch in the same order: the beforeSwitch hook,
 * repository activation, direct assignment of the active profile, then the afterSwitch hook. Only
 * ProfileException is caught, so other exceptions from the hooks or repository reach the caller.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.ProfileDto

/**
 * Makes the target profile active if it is not already, for handoffs that arrive
 * with a specific profile id.
 *
 * Steps, in order:
 *  1. Proceed unchanged if no target id is given or it already matches the current
 *     active profile (the live `activeProfile`, or `getActive()` when none is cached).
 *  2. Verify the id belongs to this account's profile list. A `NOT_ENABLED` error
 *     proceeds unchanged; any other error, or an unknown id, drops.
 *  3. [HandoffPolicy.likelyNeedsPin] predicts whether the switch will demand a PIN;
 *     returns [Outcome.NeedsPin] when so, so the caller can prompt in-context.
 *  4. Otherwise run [beforeSwitch], activate, set the active profile directly, run
 *     [afterSwitch] and return [Outcome.Proceed] with the new profile. A
 *     `PIN_REQUIRED` error yields [Outcome.NeedsPin], `NOT_ENABLED` proceeds
 *     unchanged, any other error drops.
 */
class HandoffProfileSwitcher(
    private val profiles: ProfilesRepository,
    private val beforeSwitch: suspend () -> Unit = {},
    private val afterSwitch: suspend (ProfileDto) -> Unit = {},
) {
    // Sealed, so a when over Outcome must handle all three cases.
    sealed interface Outcome {
        /** The caller should navigate now; [switchedTo] is set when a switch happened. */
        data class Proceed(val switchedTo: ProfileDto? = null) : Outcome

        /** PIN-bearing switch predicted; the caller should prompt in-context. */
        data class NeedsPin(val profile: ProfileDto) : Outcome

        /** Nothing to navigate to. */
        object Drop : Outcome
    }

    suspend fun ensure(targetProfileId: String?): Outcome {
        // A whitespace-only id such as " " also counts as no target.
        if (targetProfileId.isNullOrBlank()) return Outcome.Proceed()
        // Prefer the cached active profile; read it from the repository only when none is cached.
        val currentProfile = profiles.activeProfile.value ?: runCatching { profiles.getActive() }.getOrNull()
        // When the current profile is unknown, including when getActive failed, the ids never
        // match and the switch goes on to verification.
        if (currentProfile?.id == targetProfileId) return Outcome.Proceed()
        val match =
            try {
                profiles.list().firstOrNull { it.id == targetProfileId }
            } catch (e: ProfileException) {
                // Profiles feature off -- proceed without switching.
                return if (e.error == ProfileError.NOT_ENABLED) Outcome.Proceed() else Outcome.Drop
            }
        val target = match ?: return Outcome.Drop
        // The prediction runs before any hook, so returning NeedsPin here leaves all state
        // untouched.
        if (HandoffPolicy.likelyNeedsPin(currentProfile, target, profiles.pinConfigured)) {
            return Outcome.NeedsPin(target)
        }
        return try {
            beforeSwitch()
            // If activation throws, beforeSwitch has already run, but the active profile is not
            // set and afterSwitch is skipped.
            profiles.activate(target.id)
            profiles.setActiveProfileDirectly(target)
            afterSwitch(target)
            Outcome.Proceed(target)
        } catch (e: ProfileException) {
            when (e.error) {
                // This catches a PIN demand that the prediction missed.
                ProfileError.PIN_REQUIRED -> Outcome.NeedsPin(target)
                // Feature off -- nothing to enforce.
                ProfileError.NOT_ENABLED -> Outcome.Proceed()
                else -> Outcome.Drop
            }
        }
    }

    /** Activates [profile] with the entered [pin]; returns null on success, otherwise the error. */
    suspend fun unlock(
        profile: ProfileDto,
        pin: String,
    ): ProfileError? =
        try {
            beforeSwitch()
            profiles.activateWithPin(profile.id, pin)
            profiles.setActiveProfileDirectly(profile)
            afterSwitch(profile)
            null
        } catch (e: ProfileException) {
            // The ProfileError is returned as is, not mapped to an Outcome, so the caller decides
            // how to react, for example whether to ask for the PIN again.
            e.error
        }
}
