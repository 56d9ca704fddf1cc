package com.dortanor.xtv.ui.home

import android.content.Context
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.dortanor.xtv.ui.theme.dominantArtworkColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads the hero artwork for [slide], preferring the backdrop and then the
 * poster, and picks how the image should be framed along with its dominant
 * color. Returns null when no artwork could be loaded and the slide is not
 * a sports event.
 *
 * The request size is capped at 1920×1080.
 */
internal suspend fun prepareHomeHero(
    context: Context,
    slide: HeroSlide,
): HomeHeroFrame? {
    val media = slide.item.media
    // Keeping the first entry per URL means that when the poster matches the backdrop, only the
    // backdrop entry with the LANDSCAPE label is tried.
    val candidates = buildList {
        media.backdrop.takeIf { it.isNotBlank() }?.let {
            add(it to HomeHeroArt.LANDSCAPE)
        }
        media.poster.takeIf { it.isNotBlank() }?.let {
            add(it to if (media.kind == "live") HomeHeroArt.LOGO else HomeHeroArt.POSTER)
        }
    }.distinctBy { it.first }
    // With no artwork URLs, a bare frame is returned for any slide, so null can only come after
    // every candidate failed to load.
    if (candidates.isEmpty()) return HomeHeroFrame(slide)

    val metrics = context.resources.displayMetrics
    var firstUsable: HomeHeroFrame? = null
    for ((model, fallbackArt) in candidates) {
        // The timeout applies to each candidate separately. A timeout gives null and a failed
        // request gives a non-success result; both fail the cast and move on to the next
        // candidate.
        val result = withTimeoutOrNull(HOME_HERO_IMAGE_TIMEOUT_MS) {
            SingletonImageLoader.get(context).execute(
                ImageRequest.Builder(context)
                    .data(model)
                    .size(
                        metrics.widthPixels.coerceAtMost(1920),
                        metrics.heightPixels.coerceAtMost(1080),
                    )
                    // Palette extraction reads the pixels, so keep a software bitmap.
                    .allowHardware(false)
                    .build(),
            )
        } as? SuccessResult ?: continue
        // Bitmap work runs on the Default dispatcher. The colour is taken from a 96×64 copy, which
        // gives 6144 pixels read with a row stride of 96.
        val (bitmap, palette) = withContext(Dispatchers.Default) {
            val bitmap = result.image.toBitmap()
            val palette = dominantArtworkColor(IntArray(96 * 64).also { pixels ->
                result.image.toBitmap(96, 64).getPixels(pixels, 0, 96, 0, 0, 96, 64)
            }) ?: 0xFF101820.toInt()
            bitmap to palette
        }
        // The height is raised to at least 1 so a zero height cannot divide by zero. For example,
        // 1280×720 gives about 1.78 and becomes LANDSCAPE, while 800×600 gives about 1.33 and
        // becomes POSTER.
        val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        val art = when {
            // Live channels keep their poster as a logo.
            media.kind == "live" && fallbackArt == HomeHeroArt.LOGO -> HomeHeroArt.LOGO
            // Only wide, large enough images are shown as full-bleed landscape art.
            aspect >= HOME_HERO_LANDSCAPE_ASPECT && bitmap.width >= 640 ->
                HomeHeroArt.LANDSCAPE
            else -> HomeHeroArt.POSTER
        }
        val frame = HomeHeroFrame(slide, result.image, art, palette)
        // A landscape result ends the search at once. Otherwise only the earliest decoded frame is
        // kept while the later candidates are still tried.
        if (art == HomeHeroArt.LANDSCAPE) return frame
        if (firstUsable == null) firstUsable = frame
    }
    // No landscape image was found; use the first decoded non-landscape frame.
    if (firstUsable != null) return firstUsable
    // A sports item stays usable without any artwork.
    return if (slide.sportsEvent != null) HomeHeroFrame(slide) else null
}

private const val HOME_HERO_IMAGE_TIMEOUT_MS: Long = 1_800
private const val HOME_HERO_LANDSCAPE_ASPECT = 1.45f
