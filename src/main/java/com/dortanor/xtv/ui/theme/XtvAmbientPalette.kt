/*
 * Works on row-major, packed ARGB Int arrays with alpha in the top byte. dominantArtworkColor
 * returns an opaque color or null, which matches the dominant parameter of
 * enrichedArtworkAtmosphere; null selects its gray rendering. blurArtworkPixels softens an image
 * independently, and every function returns a new array without changing its input.
 */
package com.dortanor.xtv.ui.theme

import kotlin.math.abs
import kotlin.math.exp

/**
 * Picks the ambience color for an artwork from its own pixel colors: pixels are binned by hue
 * (10° buckets) and only those near the winning hue are averaged, which keeps the result vivid.
 * Grays and near-black/white pixels don't count as a hue; null means there is no dominant color.
 */
fun dominantArtworkColor(pixels: IntArray): Int? {
    val bins = IntArray(36)
    var opaque = 0
    for (p in pixels) {
        // Uses the same alpha cutoff of 160 as hueBin, so binned pixels are always a subset of the
        // opaque ones.
        if (p ushr 24 >= 160) opaque++
        val b = hueBin(p)
        if (b >= 0) bins[b]++
    }
    // An empty array returns null. Otherwise colorful pixels must make up at least 15% of opaque
    // ones: with 1000 opaque and 120 binned, the result is null.
    if (opaque == 0 || bins.sum() < opaque * 0.15f) return null
    // Peak of the circularly smoothed histogram (±30°, i.e. ±3 bins).
    var best = 0; var bestW = 0
    for (c in 0 until 36) {
        // The index wraps around the hue circle, so for c = 1 the window covers bins 34, 35 and 0
        // through 4. The strict > comparison keeps the lowest bin on ties.
        val w = (0 until 7).sumOf { bins[(c - 3 + it + 36) % 36] }
        if (w > bestW) { bestW = w; best = c }
    }
    // Average only the pixels near the winning hue (wrapping within ±30°).
    var r = 0L; var g = 0L; var b = 0L; var n = 0
    for (p in pixels) {
        val hb = hueBin(p)
        if (hb < 0) continue
        val d = abs(hb - best)
        // Distance is measured around the circle: bins 35 and 1 give d = 34, and minOf(34, 2) = 2,
        // so that pixel is included.
        if (minOf(d, 36 - d) <= 3) {
            r += (p ushr 16) and 0xFF; g += (p ushr 8) and 0xFF; b += p and 0xFF; n++
        }
    }
    if (n == 0) return null
    // Channel sums are held in Long to avoid overflow on large images, and the alpha of the result
    // is always 0xFF.
    return (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
}

/** Hue bin (10° steps) of an opaque, colorful pixel; -1 for grays/near-black/near-white. */
private fun hueBin(p: Int): Int {
    if (p ushr 24 < 160) return -1
    val r = (p ushr 16) and 0xFF
    val g = (p ushr 8) and 0xFF
    val b = p and 0xFF
    val mx = maxOf(r, g, b)
    val mn = minOf(r, g, b)
    val c = mx - mn
    // Rejects pixels that are too dark, too pale or too unsaturated. For example, (100, 95, 98)
    // has c = 5 and 5 / 100 = 0.05, below 0.08, so it counts as gray.
    if (mx < 28 || mn > 240 || c / mx.coerceAtLeast(1).toFloat() < 0.08f) return -1
    val h = when (mx) {
        r -> (g - b) / c.toFloat()
        g -> (b - r) / c.toFloat() + 2f
        else -> (r - g) / c.toFloat() + 4f
    }
    // This is the hexcone hue, with h in [-1, 5). Adding 360 wraps negative values: h = -0.5 gives
    // -30°, which becomes 330° and bin 33. The coerceIn guards the top edge.
    return ((h * 60f + 360f) % 360f / 10f).toInt().coerceIn(0, 35)
}

/**
 * Heavy blur: three passes of a separable box blur, which together approximate a gaussian.
 * Edges clamp rather than go transparent.
 */
fun blurArtworkPixels(source: IntArray, width: Int, height: Int, radius: Int = 6): IntArray {
    require(width > 0 && height > 0 && source.size == width * height)
    require(radius >= 0)
    var current = source
    repeat(3) {
        for (horizontal in booleanArrayOf(true, false)) {
            val next = IntArray(current.size)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    var a = 0; var r = 0; var g = 0; var b = 0
                    // Edge samples are clamped, so border pixels repeat. With radius 0, n = 1 and
                    // each pass copies the image unchanged. Each of the six passes costs width ×
                    // height × (2·radius + 1) reads.
                    for (i in -radius..radius) {
                        val sx = if (horizontal) (x + i).coerceIn(0, width - 1) else x
                        val sy = if (horizontal) y else (y + i).coerceIn(0, height - 1)
                        val p = current[sy * width + sx]
                        a += p ushr 24; r += (p ushr 16) and 0xFF; g += (p ushr 8) and 0xFF; b += p and 0xFF
                    }
                    val n = 2 * radius + 1
                    // Alpha is averaged like the color channels, and each channel is truncated
                    // toward zero.
                    next[y * width + x] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
                }
            }
            current = next
        }
    }
    return current
}

/**
 * The artwork recolored toward the dominant hue, keeping its shapes (luminance). Brightness is
 * strongest in a soft ellipse around the artwork's luminance centroid and fades away from it.
 * A null dominant yields a gray rendering.
 */
fun enrichedArtworkAtmosphere(pixels: IntArray, width: Int, height: Int, dominant: Int?): IntArray {
    require(width > 0 && height > 0 && pixels.size == width * height)
    // Luminance centroid, in normalized coordinates.
    var wSum = 0.0
    var xSum = 0.0
    var ySum = 0.0
    for (i in pixels.indices) {
        val p = pixels[i]
        // Luminance is weighted by alpha. The + 1 keeps wSum above zero, so an all-black or
        // transparent image puts the centroid near the middle.
        val l = (0.21 * ((p ushr 16) and 0xFF) + 0.72 * ((p ushr 8) and 0xFF) + 0.07 * (p and 0xFF)) * (p ushr 24) / 255.0 + 1.0
        wSum += l
        xSum += l * (i % width)
        ySum += l * (i / width)
    }
    val fx = xSum / wSum / width
    val fy = ySum / wSum / height
    val dr: Int
    val dg: Int
    val db: Int
    val scale: Float
    if (dominant == null) {
        dr = 100; dg = 100; db = 100 // neutral; scale unused on the monochrome path
        scale = 0f
    } else {
        dr = (dominant ushr 16) and 0xFF
        dg = (dominant ushr 8) and 0xFF
        db = dominant and 0xFF
        // Brightest channel maps to 209.
        val mx = maxOf(dr, dg, db).coerceAtLeast(1)
        // For dominant (80, 40, 20), scale ≈ 2.61, so the scaled tone becomes (209, 104, 52).
        scale = 209f / mx
    }
    return IntArray(pixels.size) { i ->
        val p = pixels[i]
        val r = (p ushr 16) and 0xFF
        val g = (p ushr 8) and 0xFF
        val b = p and 0xFF
        val l = (0.21f * r + 0.72f * g + 0.07f * b) / 255f
        val alpha = (p ushr 24) / 255f
        // Gaussian falloff around the luminance centroid.
        val px = (i % width + 0.5) / width - fx
        val py = (i / width + 0.5) / height - fy
        // Focus equals 1 at the centroid and falls off more slowly vertically. At px = 0.5 and py
        // = 0, it is about 0.49.
        val focus = exp(-(px * px / 0.35 + py * py / 0.45)).toFloat()

        // An opaque white pixel at the centroid gives 0.74, the upper clamp. A transparent black
        // pixel far away gives 0.20.
        val a = (0.27f * l * alpha + 0.20f + 0.10f * alpha + 0.17f * focus).coerceIn(0.20f, 0.74f)
        if (dominant == null) {
            // Gray output ranges from 24 (transparent and black) up to 94 (opaque, bright pixel at
            // the centroid).
            val v = (24 + 70 * (l * 0.4f + 0.6f * alpha) * (focus * 0.45f + 0.55f)).toInt()
            (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        } else {
            (0xFF shl 24) or
                (mix(scale, a, dr, r) shl 16) or
                (mix(scale, a, dg, g) shl 8) or
                // With a = 0.74, a scaled tone of 209 and an original of 255, the channel is 0.74
                // × (114.95 + 114.75), which truncates to 169.
                mix(scale, a, db, b)
        }
    }
}

/** One channel's enriched value: the scaled dominant tone blended with some of the original color. */
private fun mix(scale: Float, a: Float, dominant: Int, original: Int): Int =
    (a * (scale * dominant * 0.55f + original * 0.45f)).toInt().coerceIn(0, 255)
