/*
 * Holds stateless decision functions for cross-device handoff. sendRequestFor turns the current
 * playback into an outgoing HandoffSendRequest. pauseAfter picks the delay before the next poll
 * from the last HTTP result and a failure count that the caller keeps. For each pulled intent,
 * isFresh filters it, and the result of carryPosition is passed into actionFor, which maps the
 * intent to an Action. likelyNeedsPin judges profile switches.
 */
package com.dortanor.xtv.data.profiles

import com.dortanor.xtv.data.network.HandoffIntentDto
import com.dortanor.xtv.data.network.HandoffSendRequest
import com.dortanor.xtv.data.network.ProfileDto

/**
 * Pure, Android-free logic for the cross-device handoff: building outgoing
 * requests, pacing the poll loop, and deciding what to do with a pulled intent.
 */
object HandoffPolicy {

    /** Intents older than this (by `createdAt`) are not acted on. */
    const val MAX_AGE_MS = 2 * 60_000L

    /** Capacity for remembered intent ids. */
    const val SEEN_CAPACITY = 32

    /** Long-poll timeout, in seconds. */
    const val LONG_POLL_SECONDS = 15

    /** Upper bound of the backoff after failed polls. */
    private const val ERROR_CAP_MS = 30_000L

    /** Pause after an idle or successful poll, so an empty poll does not spin. */
    private const val IDLE_PAUSE_MS = 500L

    /** Pause after a 401/403. */
    private const val AUTH_PAUSE_MS = 60_000L

    /** Pause after a 404. */
    private const val DISABLED_PAUSE_MS = 5 * 60_000L

    /**
     * Build the request that hands the current playback off to another device,
     * or null when the domain is unknown or a required id is missing or blank.
     * Live channels fall back to [contentId] when [channelId] is null.
     */
    fun sendRequestFor(
        domain: String,
        contentId: String?,
        seriesId: String?,
        channelId: String?,
        positionMs: Long,
    ): HandoffSendRequest? = when (domain) {
        "VOD_MOVIE" -> contentId?.takeIf { it.isNotBlank() }
            ?.let { HandoffSendRequest("MOVIES", it, positionMs.coerceAtLeast(0L)) }
        "VOD_SERIES" -> if (!contentId.isNullOrBlank() && !seriesId.isNullOrBlank()) {
            // contentId is the episode id and seriesId the show, so a blank value in either one
            // yields null rather than a partial request.
            HandoffSendRequest("SERIES", contentId, positionMs.coerceAtLeast(0L), seriesId)
        } else {
            null
        }
        "LIVE" -> (channelId ?: contentId)?.takeIf { it.isNotBlank() }
            ?.let { HandoffSendRequest("LIVE", it, 0L) }
        else -> null
    }

    /**
     * How long to wait after the poll that returned [httpCode] (null httpCode =
     * network/IO failure), given [consecutiveFailures] so far. Capped backoff on
     * other failures (1 s → 30 s, doubling); a flat [AUTH_PAUSE_MS] on 401/403;
     * a flat [DISABLED_PAUSE_MS] on 404; a short beat on an expected idle
     * (null with no failures, 204, 200).
     */
    fun pauseAfter(httpCode: Int?, consecutiveFailures: Int): Long = when {
        // A null code with no prior failures counts as an idle poll. Once failures have been
        // counted, a null code falls through to the backoff branch.
        httpCode == null && consecutiveFailures == 0 -> IDLE_PAUSE_MS
        httpCode == 200 -> IDLE_PAUSE_MS
        httpCode == 204 -> IDLE_PAUSE_MS
        httpCode == 404 -> DISABLED_PAUSE_MS
        httpCode == 401 || httpCode == 403 -> AUTH_PAUSE_MS
        else -> {
            // 1s * 2^failures, capped.
            val exp = (1_000L shl consecutiveFailures.coerceIn(0, 5))
            // Worked example: 3 failures give 1000 shl 3 = 8000 ms. The shift is clamped at 5,
            // which gives 32000, then capped to 30000, so any count of 5 or more waits 30 s. A
            // negative count is coerced to 0 and waits 1 s.
            exp.coerceAtMost(ERROR_CAP_MS)
        }
    }

    /** Outcome of handling one pulled intent. */
    sealed interface Action {
        data class Movie(val movieId: String, val resumeMs: Long) : Action

        /**
         * episodeId is filled from the intent's contentId, and seriesId from the intent's
         * seriesId.
         */
        data class Episode(
            val seriesId: String,
            val episodeId: String,
            val resumeMs: Long,
        ) : Action

        data class Live(val channelId: String) : Action

        /** Unknown catalog or missing fields. */
        data object Ignore : Action
    }

    /** True when the intent is recent enough to act on. */
    fun isFresh(intent: HandoffIntentDto, nowMs: Long): Boolean {
        if (intent.createdAt <= 0) return true // absent/0: trust it
        val age = nowMs - intent.createdAt
        // A negative age, meaning createdAt is ahead of nowMs, counts as fresh. For example, with
        // now=200000 and createdAt=60000 the age is 140000, which exceeds 120000, so the intent is
        // stale.
        return age < 0 || age <= MAX_AGE_MS
    }

    /**
     * Whether the intent's `positionMs` may be carried into the player.
     * With profiles enabled, only intents that name a profile carry it.
     */
    fun carryPosition(
        intent: HandoffIntentDto,
        profilesEnabled: Boolean,
    ): Boolean = if (!profilesEnabled) true else !intent.profileId.isNullOrBlank()

    /** Map a pulled intent to an action. */
    fun actionFor(
        intent: HandoffIntentDto,
        carryPosition: Boolean = true,
    ): Action {
        // Without a carried position the player starts at 0. Negative positions are also clamped
        // to 0.
        val pos = if (carryPosition) intent.positionMs.coerceAtLeast(0L) else 0L
        // Catalog matching ignores case, so "movies" maps to Movie. Movie and Live pass contentId
        // through without a blank check.
        return when (intent.catalog.uppercase()) {
            "MOVIES" -> Action.Movie(intent.contentId, pos)
            "SERIES" -> intent.seriesId?.takeIf { it.isNotBlank() }
                ?.let { Action.Episode(it, intent.contentId, pos) } ?: Action.Ignore
            "LIVE" -> Action.Live(intent.contentId)
            else -> Action.Ignore
        }
    }

    /**
     * Does switching from [current] to [target] need a PIN?
     *
     * PIN whenever the target is PIN-protected, OR whenever a child context
     * (kids/teen) widens to an adult one, unless no PIN is configured.
     * Unknown [current] (null) does not escalate.
     */
    fun likelyNeedsPin(
        current: ProfileDto?,
        target: ProfileDto,
        pinConfigured: Boolean?,
    ): Boolean {
        // An explicit false returns early, even for a target with requiresPin. A null
        // pinConfigured falls through to the checks below.
        if (pinConfigured == false) return false
        // role is compared with Kotlin's nullable equals, so a null current or null role never
        // counts as a child.
        val currentIsChild = current?.isKids == true ||
            current?.role.equals("KIDS", ignoreCase = true) ||
            current?.role.equals("TEEN", ignoreCase = true)
        // Only the "ADULT" role widens access, so moving from KIDS to TEEN needs a PIN only if the
        // target requires one.
        val targetIsAdult = target.role.equals("ADULT", ignoreCase = true)
        val widens = currentIsChild && targetIsAdult
        // Worked example: from a KIDS current to an ADULT target without requiresPin, with
        // pinConfigured null, the result is true.
        return target.requiresPin || widens
    }
}
