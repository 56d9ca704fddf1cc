package com.dortanor.xtv.data.profiles

import android.content.Context
import com.dortanor.xtv.data.local.AppDatabase
import com.dortanor.xtv.data.network.HandoffAckRequest
import com.dortanor.xtv.data.network.HandoffIntentDto
import com.dortanor.xtv.data.network.HandoffSendRequest
import com.dortanor.xtv.data.network.HandoffTargetDto
import com.dortanor.xtv.data.network.ProfileDto
import com.dortanor.xtv.data.network.ProfilesGatewayV2
import com.dortanor.xtv.data.repository.ContentRepository
import com.dortanor.xtv.player.PlaybackCoordinator
import com.dortanor.xtv.player.SeriesPlaybackContext
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * Polls the gateway for handoff intents aimed at the TV and drops repeats. It rejects stale or
 * wrong-direction intents, switches to the intent's profile and then starts playback. Every intent
 * that passes the duplicate check gets exactly one ACCEPTED or REJECTED ack. The one exception is
 * an intent that needs a PIN: it is parked in pending, and its ack comes later from confirmPending
 * or dismissPending. The same class also sends handoffs to a mobile device.
 */
@Singleton
class HandoffReceiver @Inject constructor(
    private val api: ProfilesGatewayV2,
    private val content: ContentRepository,
    private val coordinator: PlaybackCoordinator,
    profiles: ProfilesRepository,
    continuity: ContinuityRepository,
    db: AppDatabase,
    @param:ApplicationContext context: Context,
) {

    private val isolation = ProfileIsolation(context, db, continuity)
    /**
     * The switcher gets two callbacks: one stops playback and settles its progress, the other
     * tells isolation which profile id became active.
     */
    private val switcher = HandoffProfileSwitcher(
        profiles,
        { coordinator.stopAndSettleProgress() },
        { isolation.onProfileActivated(it.id) },
    )

    data class PendingHandoff(
        val intent: HandoffIntentDto,
        val profile: ProfileDto,
    )

    /**
     * Holds at most one intent that is waiting for a PIN. A newer delivered intent replaces it and
     * rejects it as superseded.
     */
    private val _pending = MutableStateFlow<PendingHandoff?>(null)
    val pending: StateFlow<PendingHandoff?> = _pending.asStateFlow()

    /**
     * Holds an (intent id, reason) pair recorded by the non-suspending dismissPending. The run
     * loop sends it as a rejection on its next pass, because dismissPending cannot call the
     * suspending ack itself.
     */
    @Volatile private var pendingAck: Pair<String, String>? = null

    init {
        // Registers this singleton with HandoffSendBridge as soon as it is constructed.
        HandoffSendBridge.receiver = this
    }

    /**
     * Returns null if nothing is pending. If the pending intent is no longer fresh, it is cleared
     * and rejected as stale without playing. If unlocking fails, the error is returned and the
     * intent stays pending so the PIN can be retried. On success it plays, and play sends the ack,
     * unless a newer intent took its place meanwhile.
     */
    suspend fun confirmPending(pin: String): ProfileError? {
        val p = _pending.value ?: return null
        if (!HandoffPolicy.isFresh(p.intent, System.currentTimeMillis())) {
            if (_pending.compareAndSet(p, null)) ack(p.intent.id, accepted = false, reason = "stale")
            return null
        }
        val error = switcher.unlock(p.profile, pin)
        if (error == null && _pending.compareAndSet(p, null)) {
            play(p.intent)
        }
        return error
    }

    fun dismissPending() {
        val p = _pending.value ?: return
        _pending.value = null
        pendingAck = p.intent.id to "pin_cancelled"
    }

    // Remembers the most recent 32 intent ids so repeated deliveries are ignored.
    private val seen = ArrayDeque<String>()
    /**
     * Synchronized because it is called from the polling coroutine. The deque is capped at 32 ids,
     * so when a 33rd new id arrives the oldest is evicted and could be accepted again later.
     */
    private fun firstTime(id: String): Boolean {
        synchronized(seen) {
            if (id in seen) return false
            seen.addLast(id)
            while (seen.size > 32) seen.removeFirst()
            return true
        }
    }

    /**
     * Swallows every failure except cancellation, so a lost ack never breaks polling. The reason
     * is cut to 64 characters.
     */
    private suspend fun ack(id: String, accepted: Boolean, reason: String? = null) {
        try {
            api.ackHandoff(id, HandoffAckRequest(if (accepted) "ACCEPTED" else "REJECTED", reason?.take(64)))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    sealed interface SendOutcome {
        data class Sent(val delivered: Boolean, val online: Boolean) : SendOutcome
        data object NoMobile : SendOutcome
        data object ChooseTarget : SendOutcome
        data object Failed : SendOutcome
    }

    /**
     * HTTP 404 maps to NoMobile and 409 to ChooseTarget. Any other HTTP or transport error becomes
     * Failed, while cancellation still propagates.
     */
    suspend fun sendToMobile(request: HandoffSendRequest): SendOutcome =
        try {
            val r = api.sendHandoff(request)
            SendOutcome.Sent(r.delivered, r.online)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            when (e.code()) {
                404 -> SendOutcome.NoMobile
                409 -> SendOutcome.ChooseTarget
                else -> SendOutcome.Failed
            }
        } catch (_: Exception) {
            SendOutcome.Failed
        }

    /**
     * Any failure other than cancellation yields an empty list, so callers cannot tell "no
     * targets" apart from "request failed".
     */
    suspend fun mobileTargets(): List<HandoffTargetDto> =
        try {
            api.handoffTargets().items
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * Loops until its coroutine is cancelled. While hasSession is false it waits the same pause
     * used after a 401.
     */
    suspend fun run(hasSession: suspend () -> Boolean = { true }) {
        // Counts consecutive failed polls. A successful response resets it to 0, and it feeds the
        // backoff.
        var failures = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!hasSession()) {
                delay(HandoffPolicy.pauseAfter(401, 0))
                continue
            }

            // Clears the field before sending so a dismissal is acked only once.
            pendingAck?.let { (id, reason) ->
                pendingAck = null
                ack(id, accepted = false, reason = reason)
            }

            // Stays null when the call throws, so the backoff sees a failure count with no HTTP
            // code.
            var httpCode: Int? = null
            try {
                val resp = api.nextHandoff(15)
                httpCode = resp.code()
                if (resp.isSuccessful) {
                    failures = 0
                    // A successful response with an empty body just means no intent this round.
                    resp.body()?.let { deliver(it) }
                } else {
                    failures++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failures++
            }
            // Runs after successes too, so polls are always spaced by the policy's pause.
            delay(HandoffPolicy.pauseAfter(httpCode, failures))
        }
    }

    private suspend fun deliver(intent: HandoffIntentDto) {
        // Checked first so that a redelivered intent is neither acked again nor replayed.
        if (!firstTime(intent.id)) return
        if (!HandoffPolicy.isFresh(intent, System.currentTimeMillis())) {
            ack(intent.id, accepted = false, reason = "stale")
            return
        }
        if (!intent.direction.equals("TO_TV", ignoreCase = true)) {
            ack(intent.id, accepted = false, reason = "wrong_direction")
            return
        }

        // Rejects whatever was waiting for a PIN before this intent takes its place.
        _pending.value?.let { ack(it.intent.id, accepted = false, reason = "superseded") }
        _pending.value = null

        when (val outcome = try {
            switcher.ensure(intent.profileId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // An exception during the profile switch rejects this intent only. Cancellation still
            // propagates.
            ack(intent.id, accepted = false, reason = "profile_switch_failed")
            return
        }) {
            HandoffProfileSwitcher.Outcome.Drop -> {
                ack(intent.id, accepted = false, reason = "profile_unavailable")
                return
            }
            is HandoffProfileSwitcher.Outcome.NeedsPin -> {
                // No ack here. confirmPending or dismissPending settles it later.
                _pending.value = PendingHandoff(intent, outcome.profile)
                return
            }
            is HandoffProfileSwitcher.Outcome.Proceed -> Unit
        }

        play(intent)
    }

    private suspend fun play(intent: HandoffIntentDto) {
        val ok = startPlayback(intent)
        // The ack is ACCEPTED exactly when startPlayback returned true.
        ack(intent.id, accepted = ok, reason = if (ok) null else "content_unavailable")
    }

    /**
     * Returns false for Ignore or when any step throws. A missing movie detail is tolerated with
     * fallback title and protocol, but a failed series lookup makes the result false.
     */
    private suspend fun startPlayback(intent: HandoffIntentDto): Boolean {
        return try {
            val carry = HandoffPolicy.carryPosition(intent, ProfilesCapability.remoteEnabled)
            when (val action = HandoffPolicy.actionFor(intent, carry)) {
                HandoffPolicy.Action.Ignore -> return false
                is HandoffPolicy.Action.Live ->
                    coordinator.requestLive(action.channelId, "En vivo", true, origin = "HOME")
                is HandoffPolicy.Action.Movie -> {
                    val detail = runCatching { content.getMovieDetail(action.movieId) }.getOrNull()
                    coordinator.requestMovie(
                        movieId = action.movieId,
                        title = detail?.title?.takeIf { it.isNotBlank() } ?: "Película",
                        extension = detail?.protocol?.takeIf { it.isNotBlank() } ?: "mp4",
                        origin = "HOME",
                        resumePositionMs = action.resumeMs,
                    )
                }
                is HandoffPolicy.Action.Episode -> {
                    val info = content.getSeriesInfo(action.seriesId)
                    coordinator.requestEpisode(
                        context = SeriesPlaybackContext.from(info, action.episodeId),
                        episodeId = action.episodeId,
                        origin = "HOME",
                        resumePositionMs = action.resumeMs,
                    )
                }
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

}
