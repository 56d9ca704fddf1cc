/*
 * Holds one immutable snapshot of the home screen, covering loading flags, catalog rows, sports,
 * the detail panel and the hero rotation. Costly derived views are computed lazily on first read
 * and cached per instance. The hero getters are recomputed on every read: slide selection first,
 * then index clamping, then title fallbacks.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.Title
import com.dortanor.xtv.data.network.HomeCampaignDto
import com.dortanor.xtv.data.network.HomeFeedResponseDto
import com.dortanor.xtv.data.network.LiveEpgProgramDto
import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.network.SeriesDetailDto
import com.dortanor.xtv.data.network.SportsEventDto
import com.dortanor.xtv.data.network.SportsHomeChannelDto

/**
 * The lazy properties live in the class body, so copy() builds an instance that recomputes them,
 * and they take no part in equals or hashCode. r02NowMillis is captured when its default applies,
 * and copy() keeps it unless a new value is passed.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val catalog: List<HomeItem> = emptyList(),
    val editorial: HomeItem? = null,
    val resumes: List<HomeItem> = emptyList(),
    val live: List<HomeItem> = emptyList(),
    val recent: List<HomeItem> = emptyList(),
    val events: List<SportsEventDto> = emptyList(),
    val sportsChannels: List<SportsHomeChannelDto> = emptyList(),
    val sportsMode: String = "CHANNELS_ONLY",
    val sportsReady: Boolean = false,
    val sportsUnavailable: Boolean = false,
    val favorites: List<Title> = emptyList(),
    val recovery: HomeRecovery? = null,
    val detail: HomeItem? = null,
    val series: SeriesDetailDto? = null,
    val programs: List<LiveEpgProgramDto> = emptyList(),
    val detailLoading: Boolean = false,
    val detailNote: String? = null,
    val detailError: String? = null,
    val detailEpisodes: List<HomeItem> = emptyList(),
    val detailFocusEpisodes: Boolean = false,
    val errors: Map<String, String> = emptyMap(),
    val notice: String? = null,
    val canUndo: Boolean = false,
    val currentSlideIndex: Int = 0,
    val selectedSlideKey: String? = null,
    val xceFeed: HomeFeedResponseDto? = null,
    val xceCampaigns: List<HomeCampaignDto> = emptyList(),
    val r02Events: List<LiveEventDto> = emptyList(),
    val r02Loaded: Boolean = false,
    val r02NowMillis: Long = System.currentTimeMillis(),
) {
    /** Library projected through the XCE feed. */
    val presentedCatalog by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HomeXceProjection.catalog(xceFeed, catalog)
    }

    /** Live channels projected through the XCE feed. */
    val presentedLive by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HomeXceProjection.live(xceFeed, live)
    }

    /** Next deadline at which an event can enter or leave the feed. */
    internal val nextEventVisibilityDeadline by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Both inputs are fixed for this instance, so the deadline only moves when a new state
        // carries a later r02NowMillis.
        nextHomeEventVisibilityDeadline(r02Events, r02NowMillis)
    }

    /**
     * The ordered editorial hero rotation, assembled lazily from this state.
     */
    val heroSlides by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The coordinator receives the whole state, so any field it reads shapes the rotation.
        // PUBLICATION mode lets concurrent first reads both compute, but only one result is kept.
        HomeHeroCoordinator.assemble(this)
    }

    val variant: HomeVariant
        get() = homeVariant(
            recovery != null,
            emptyList(),
            resumes.size,
        )

    /**
     * The slide actually shown. A focus-selected slide wins when it still exists in the rotation;
     * otherwise we fall back to [currentSlideIndex] (auto-advance), clamped to the current
     * rotation length.
     */
    val activeHeroSlideIndex: Int
        get() {
            val slides = heroSlides
            // A key missing from the rotation gives -1 from indexOfFirst, which takeIf turns into
            // null; for keys [a, b, c] and key b the result is 1.
            val byKey = selectedSlideKey?.let { key ->
                slides.indexOfFirst { it.key == key }.takeIf { it >= 0 }
            }
            // With 3 slides and currentSlideIndex 5 this gives 2; with no slides the upper bound
            // is raised to 0, so the result is 0 and activeHeroSlide is null.
            return byKey
                ?: currentSlideIndex.coerceIn(0, (slides.size - 1).coerceAtLeast(0))
        }

    val activeHeroSlide: HeroSlide?
        get() = heroSlides.getOrNull(activeHeroSlideIndex)

    /**
     * The title shown in the Hero copy block: the active slide's own title, else the recovery
     * title, else the first resume, the editorial pick or the first catalog item.
     */
    val hero: HomeItem?
        get() = activeHeroSlide?.item ?: if (recovery != null) recovery.item else (resumes.firstOrNull() ?: editorial ?: presentedCatalog.firstOrNull())
}
