/*
 * Runs a home-screen hero carousel. `update` takes the slide list, the selection and the
 * foreground and passive flags. `interact` and `select` pin the hero to manual control. `start`
 * launches one job that reveals a slide and then, while passive rotation is allowed, keeps
 * advancing it. Each reveal awaits `prepare`, publishes a presentation holding the new frame and
 * the outgoing one, and clears the outgoing frame after `transitionMillis`. A generation counter,
 * bumped by `cancelPending`, lets superseded jobs notice that and drop their results.
 */
package com.dortanor.xtv.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeHeroController(
    private val scope: CoroutineScope,
    private val prepare: suspend (HeroSlide) -> HomeHeroFrame?,
    private val committed: (HeroSlide, Boolean) -> Unit = { _, _ -> },
    private val transitionMillis: Long = 720L
) {
    private val mutable = MutableStateFlow(HomeHeroPresentation())
    val state = mutable.asStateFlow()
    private var job: Job? = null
    private var slides: List<HeroSlide> = emptyList()
    private var initialKey: String? = null
    private var requestedSlide: HeroSlide? = null
    // Each job captures this value as a token and writes state only while it still matches.
    private var generation = 0L
    private var allowed = false
    // Set by `interact` and cleared only by `releasePinAfterIdle`; while set, `update` keeps
    // `allowed` false.
    private var pinned = false

    fun update(
        items: List<HeroSlide>,
        passiveAllowed: Boolean,
        selectedKey: String? = null,
        foreground: Boolean = true
    ) {
        val wasPassiveAllowed = allowed
        // Compared before `initialKey` is overwritten, so this reflects a change since the last
        // call.
        val selectionChanged = initialKey != selectedKey
        slides = items
        initialKey = selectedKey
        allowed = passiveAllowed && !pinned && foreground
        if (!foreground) {
            if (job != null || mutable.value.transitioning) cancelPending()
            return
        }

        val current = mutable.value.current
        val selected = items.firstOrNull { it.key == selectedKey }
        val discovered = items.firstOrNull { it.key == current?.slide?.key }
        // The shown slide changed into or out of retry recovery.
        val actionRepaired = current != null &&
            discovered != null &&
            current.slide.actionType != discovered.actionType &&
            (current.slide.actionType === HeroActionType.RETRY_RECOVERY ||
                discovered.actionType === HeroActionType.RETRY_RECOVERY)
        val target = when {
            // A newly selected key that is not already shown takes over the hero.
            selected != null && selectionChanged && selected.key != current?.slide?.key -> selected
            actionRepaired -> discovered
            else -> null
        }
        if (target != null) {
            // Skips restarting a reveal of the same slide that is still running; `cancelPending`
            // resets `requestedSlide`, so a stale request never matches.
            if (requestedSlide == target && job?.isActive == true) return
            start(target, manual = true)
            return
        }
        // Fills an empty hero with the slide matching `initialKey`, or the first slide when none
        // matches.
        if (current == null && items.isNotEmpty() && job?.isActive != true) {
            start(items.firstOrNull { it.key == initialKey } ?: items.first(), manual = false)
            return
        }
        // When the shown slide has left the list, this falls back to the first one, and it counts
        // as manual only while pinned.
        if (current != null && items.isNotEmpty() &&
            items.none { it.key == current.slide.key }
        ) {
            start(items.first(), manual = pinned)
            return
        }

        // Acts only when `allowed` flips with something shown; a flip to true starts a fresh
        // five-second cycle.
        if (allowed != wasPassiveAllowed && current != null) {
            cancelPending()
            if (allowed) startTimer()
        }
    }

    fun interact(): Boolean {
        // This is false during a transition, but the pin and the cancel happen either way.
        val accepted = !mutable.value.transitioning
        pinned = true
        allowed = false
        cancelPending()
        mutable.value.current?.slide?.let { committed(it, true) }
        return accepted
    }

    fun select(direction: HomeDirection) {
        interact()
        // When the shown slide is not in the list, `indexOfFirst` gives -1, which is clamped to 0.
        val currentIndex = slides.indexOfFirst { it.key == mutable.value.current?.slide?.key }
            .coerceAtLeast(0)
        adjacentHeroIndex(currentIndex, slides.size, direction)?.let { start(slides[it], manual = true) }
    }

    // Lets passive rotation be allowed again on the next update.
    fun releasePinAfterIdle() {
        pinned = false
    }

    fun stop() {
        allowed = false
        cancelPending()
    }

    private fun cancelPending() {
        // Bumped before cancelling, so a job still inside `reveal` fails its token check even
        // before it sees the cancellation.
        generation++
        job?.cancel()
        job = null
        requestedSlide = null
        mutable.value = mutable.value.copy(previous = null, transitioning = false)
    }

    private fun start(slide: HeroSlide, manual: Boolean) {
        cancelPending()
        requestedSlide = slide
        val token = generation
        job = scope.launch {
            reveal(slide, manual, token)
            if (token == generation) requestedSlide = null
            if (allowed) cycle(token)
        }
    }

    private fun startTimer() {
        val token = generation
        job = scope.launch { cycle(token) }
    }

    private suspend fun cycle(token: Long) {
        var delayMillis = 5_000L
        var offset = 1
        while (allowed && token == generation) {
            delay(delayMillis)
            // Rotation needs at least two slides, and the modulo wraps around: with 3 slides,
            // index 2 advances to 0.
            if (allowed && slides.size >= 2) {
                val currentIndex = slides.indexOfFirst { it.key == mutable.value.current?.slide?.key }
                    .coerceAtLeast(0)
                val revision = mutable.value.revision
                reveal(slides[(currentIndex + offset) % slides.size], manual = false, token)
                offset = if (mutable.value.revision != revision) 1 else offset % (slides.size - 1) + 1
                // A revealed slide's transition time counts toward the next interval.
                delayMillis = 5_000L - if (mutable.value.revision != revision) transitionMillis else 0L
            }
        }
    }

    private suspend fun reveal(slide: HeroSlide, manual: Boolean, token: Long) {
        // Without a prepared frame, only an empty hero falls back to a bare slide frame.
        val frame = prepare(slide) ?: if (mutable.value.current == null) HomeHeroFrame(slide) else null
        // A job cancelled while suspended in `prepare` throws here instead of publishing.
        currentCoroutineContext().ensureActive()
        if (token != generation || frame == null) return

        val previous = mutable.value.current
        mutable.value = HomeHeroPresentation(
            current = frame,
            previous = previous,
            transitioning = previous != null && transitionMillis > 0,
            revision = mutable.value.revision + 1L
        )
        committed(frame.slide, manual)

        if (previous != null && transitionMillis > 0) delay(transitionMillis)
        // Clears the transition only if no newer job has taken over; otherwise its state is left
        // alone.
        if (token == generation) {
            mutable.value = mutable.value.copy(previous = null, transitioning = false)
        }
    }
}
