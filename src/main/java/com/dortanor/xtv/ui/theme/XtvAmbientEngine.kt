/*
 * Turns artwork images into an ambient colour and a texture and paints them behind app content.
 * rememberArtworkAtmosphere loads a 96x64 copy of the artwork through Coil and derives a colour
 * and bitmap from its pixels off the main thread. It stores the result in a process-wide LRU cache
 * keyed by the trimmed source string. rememberXtvArtworkColor adapts that result to the current
 * palette for callers. XtvAmbientHost reads the artwork from its own controller, animates the
 * colour, crossfades the texture under a gradient, and publishes the controller and colours
 * through composition locals.
 */
package com.dortanor.xtv.ui.theme

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import com.dortanor.xtv.ui.home.HomeMotionEngine
import com.dortanor.xtv.ui.settings.LocalXtvExperience
import com.dortanor.xtv.ui.settings.LocalXtvPerformanceProfile
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * These defaults apply only where no XtvAmbientHost provides values; as static locals, a new value
 * recomposes the whole provided subtree rather than only its readers.
 */
internal val LocalXtvAmbient = staticCompositionLocalOf { XtvAmbientController() }
internal val LocalXtvAmbientColor = staticCompositionLocalOf { xtvDarkPalette.background }
/**
 * The State itself is exposed so readers can follow the animation, while LocalXtvAmbientColor
 * carries a plain value.
 */
internal val LocalXtvAmbientColorAnimation = staticCompositionLocalOf<State<Color>> { mutableStateOf(xtvDarkPalette.background) }

/**
 * Blank strings count as missing: backdrop "  " with poster "p.jpg" gives "p.jpg", and both blank
 * gives null.
 */
internal fun preferredAmbientArtwork(backdrop: String?, poster: String?): String? =
    backdrop?.takeIf(String::isNotBlank) ?: poster?.takeIf(String::isNotBlank)

/**
 * This cache is shared by every host and caller and holds at most 80 entries, since each entry
 * counts as one.
 */
private val atmosphereCache = LruCache<String, ArtworkAtmosphere>(80)

/**
 * A non-chromatic atmosphere falls back to the background. A chromatic colour whose brightest
 * channel is below 0.82 is scaled so that channel reaches 0.82, keeping channel ratios: (0.41,
 * 0.2, 0.1) has lift 2 and becomes (0.82, 0.4, 0.2). A peak of 0 or at least 0.82 is left
 * unchanged.
 */
private fun atmosphereLight(atmosphere: ArtworkAtmosphere): Color =
    if (!atmosphere.chromatic) xtvDarkPalette.background else {
        val peak = max(atmosphere.color.red, max(atmosphere.color.green, atmosphere.color.blue))
        val lift = if (peak > 0f && peak < 0.82f) 0.82f / peak else 1f
        Color(atmosphere.color.red * lift, atmosphere.color.green * lift, atmosphere.color.blue * lift)
    }

/**
 * Returns a State that starts as the plain background and updates when loading ends. A change of
 * source, settle or blur flag restarts the effect and cancels the previous load, even mid-delay,
 * so only the last artwork in a quick run is fetched.
 */
@Composable
private fun rememberArtworkAtmosphere(artwork: String?, settle: Long = 700L): State<ArtworkAtmosphere> {
    val context = LocalContext.current
    val profile = LocalXtvPerformanceProfile.current
    val source = artwork?.trim()?.takeIf(String::isNotEmpty)
    val state = remember { mutableStateOf(ArtworkAtmosphere(xtvDarkPalette.background)) }
    // A settle of 0 disables waiting entirely; otherwise the profile debounce is a floor: settle
    // 700 with debounce 1000 waits 1000.
    val effectiveSettle = remember(settle, profile.ambientDebounceMillis) {
        if (settle <= 0L) 0L else maxOf(settle, profile.ambientDebounceMillis)
    }
    LaunchedEffect(source, effectiveSettle, profile.enableSoftwareBlur) {
        // When the profile disables software blur, nothing is loaded and the flat background is
        // shown.
        if (source == null || !profile.enableSoftwareBlur) {
            state.value = ArtworkAtmosphere(xtvDarkPalette.background)
            return@LaunchedEffect
        }
        // A cache hit skips the settle delay.
        atmosphereCache.get(source)?.let { state.value = it; return@LaunchedEffect }
        if (effectiveSettle > 0L) delay(effectiveSettle)
        // The cache may have been filled while waiting.
        atmosphereCache.get(source)?.let { state.value = it; return@LaunchedEffect }
        runCatching {
            val loader = SingletonImageLoader.get(context)
            // Numeric strings are passed as Int resource ids. Hardware bitmaps are disabled
            // because their pixels cannot be read with getPixels.
            val request = ImageRequest.Builder(context)
                .data(source.toIntOrNull() ?: source)
                .size(96, 64)
                .allowHardware(false)
                .build()
            // A non-success result yields a null image, which becomes the background atmosphere
            // without throwing.
            val image = (loader.execute(request) as? SuccessResult)?.image
            // Pixel work runs on the Default dispatcher. The ensureActive checks between stages
            // drop work for an effect that has already restarted.
            val atmosphere = withContext(Dispatchers.Default) {
                val bitmap = image?.toBitmap(96, 64)
                if (bitmap == null) ArtworkAtmosphere(xtvDarkPalette.background)
                else {
                    val pixels = IntArray(96 * 64)
                    bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 64)
                    val dominant = dominantArtworkColor(pixels)
                    // With no dominant colour, a fixed opaque fallback is used and chromatic is
                    // false.
                    val sampled = dominant ?: 0xFF101820.toInt()
                    coroutineContext.ensureActive()
                    val blurred = blurArtworkPixels(pixels, 96, 64, 12)
                    coroutineContext.ensureActive()
                    val shaped = enrichedArtworkAtmosphere(blurred, 96, 64, dominant)
                    coroutineContext.ensureActive()
                    ArtworkAtmosphere(Color(sampled), Bitmap.createBitmap(shaped, 96, 64, Bitmap.Config.ARGB_8888).asImageBitmap(), dominant != null)
                }
            }
            // Null-bitmap results are cached too. Thrown failures are not cached, so the next
            // request retries them.
            atmosphereCache.put(source, atmosphere)
            state.value = atmosphere
        }.onFailure { if (it is CancellationException || it !is Exception) throw it; state.value = ArtworkAtmosphere(xtvDarkPalette.background) }
    }
    return state
}

/**
 * In a light palette with themeAdapted, the colour is the background moved 10% toward the sampled
 * colour; otherwise it is the lifted colour. derivedStateOf updates when loading finishes without
 * recomposing the caller.
 */
@Composable
fun rememberXtvArtworkColor(artwork: String?, themeAdapted: Boolean = true, settle: Long = 700L): State<Color> {
    val atmosphere = rememberArtworkAtmosphere(artwork, settle)
    val palette = LocalXtvPalette.current
    return remember(atmosphere, palette, themeAdapted) { derivedStateOf {
        if (themeAdapted && !palette.dark) lerp(palette.background, atmosphere.value.color, 0.10f) else atmosphereLight(atmosphere.value)
    } }
}

@Composable
fun XtvAmbientHost(
    key: Any?,
    ambient: Boolean = true,
    content: @Composable () -> Unit
) {
    // The host owns its controller, so the default in LocalXtvAmbient is never used below it.
    // Disposing on each key change clears the previous artwork before the new key takes effect.
    val ambientController = remember { XtvAmbientController() }
    DisposableEffect(key) {
        onDispose { ambientController.showArtwork(null) }
    }

    val context = LocalContext.current
    // onLowMemory empties the shared cache, and TRIM_MEMORY_RUNNING_LOW or any higher level trims
    // it to 16 entries.
    DisposableEffect(context.applicationContext) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onLowMemory() { atmosphereCache.evictAll() }
            override fun onTrimMemory(level: Int) { if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) atmosphereCache.trimToSize(16) }
            override fun onConfigurationChanged(configuration: Configuration) = Unit
        }
        context.applicationContext.registerComponentCallbacks(callbacks)
        onDispose { context.applicationContext.unregisterComponentCallbacks(callbacks) }
    }

    val preferences = LocalXtvExperience.current
    val reducedMotion = HomeMotionEngine.reducedMotion()

    // Artwork is used only when both the host flag and the user preference allow it. Settle 0
    // means the host loads without delay.
    val selectedArtwork = ambientController.artworkUrl.takeIf { ambient && preferences.ambientEnabled }
    val artworkState = rememberArtworkAtmosphere(selectedArtwork, settle = 0L)
    val artworkAtmosphere = artworkState.value
    val palette = LocalXtvPalette.current
    val backdropColor = palette.background
    // A light palette tints by 7% only for chromatic artwork. A dark palette dims the lifted
    // colour to 72%, so (0.82, 0.4, 0.2) becomes about (0.59, 0.29, 0.14); a non-chromatic result
    // uses xtvBackground.
    val artworkColor =
        if (!palette.dark) lerp(backdropColor, artworkAtmosphere.color, if (artworkAtmosphere.chromatic) 0.07f else 0f)
        else artworkAtmosphere.let { artwork ->
            val atmosphere = atmosphereLight(artwork)
            if (artwork.chromatic) Color(atmosphere.red * 0.72f, atmosphere.green * 0.72f, atmosphere.blue * 0.72f) else xtvBackground
        }
    val rawColor = animateColorAsState(
        targetValue = artworkColor,
        animationSpec = tween(if (reducedMotion) 0 else 400),
        label = "SoftArtworkAtmosphere"
    )
    // While homePresence is set, the target colour is provided without animation, but the animated
    // State is still published.
    val ambientColor = if (ambientController.homePresence != null) artworkColor else rawColor.value

    CompositionLocalProvider(
        LocalXtvAmbient provides ambientController,
        LocalXtvAmbientColor provides ambientColor,
        LocalXtvAmbientColorAnimation provides rawColor
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(xtvBackground)
        ) {
            // A null texture fades out to reveal the xtvBackground fill.
            Crossfade(
                targetState = artworkAtmosphere.texture,
                animationSpec = tween(if (reducedMotion) 0 else 400),
                label = "BlurredArtworkTexture"
            ) { texture ->
                if (texture != null) {
                    Image(
                        bitmap = texture,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Reading homePresence inside the layer block updates alpha
                                // without recomposition. In a dark palette, a null presence counts
                                // as 1 and gives alpha 1.0, while a presence of 0.5 gives 0.86.
                                alpha = if (!palette.dark) 0.045f else 0.72f + (ambientController.homePresence?.value ?: 1f) * 0.28f
                            },
                        contentScale = ContentScale.Crop
                    )
                }
            }
            // The gradient is rebuilt only when the cache is invalidated. Its alpha is 1 minus
            // homeDetail, so a null homeDetail hides it and a homeDetail of 0.25 draws it at 0.75.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithCache {
                        val top = palette.background.copy(alpha = 0.24f)
                        val middle = palette.background.copy(alpha = 0.14f)
                        val gradient = Brush.verticalGradient(
                            listOf(top, Color.Transparent, middle)
                        )
                        onDrawBehind {
                            drawRect(
                                brush = gradient,
                                alpha = 1f - (ambientController.homeDetail?.value ?: 1f)
                            )
                        }
                    }
            )
            // Content is drawn last, above both the texture and the gradient.
            content()
        }
    }
}
