/*
 * Keeps one ambient tone per content key. getTone parses the supplied hex string only the first
 * time a key is requested. Every later request returns the stored Color, and a missing or
 * unparseable string falls back to a fixed default tone.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap

/**
 * Static cache for ambient tones, keyed by content identifier. Parsed tone colors are stored in a
 * ConcurrentHashMap for thread-safe access.
 */
object AmbientToneCache {
    /** Maps content key to its ambient tone. */
    private val memoryCache = ConcurrentHashMap<String, Color>()

    /**
     * Default dark slate tone used when no hex string is given or it cannot be parsed
     * (0xFF10151F).
     */
    private val DefaultAmbientTone = Color(0xFF10151F)

    /**
     * Resolves the ambient tone for a given [contentId]. If cached, returns immediately.
     * Otherwise, parses [hexString] and caches the result.
     *
     * @param contentId Stable content key.
     * @param hexString Ambient color as a hex string (e.g. "#10151F"), or null for default
     *   fallback.
     * @return Parsed ambient tone Color.
     */
    fun getTone(
        contentId: String,
        hexString: String?,
    ): Color {
        // Fast-path: cached retrieval.
        val cached = memoryCache[contentId]
        // A hit ignores hexString. A key keeps the tone from its first call, even when that tone
        // was the default.
        if (cached != null) return cached

        // Slow-path: parsing hex string to ARGB.
        val parsed =
            if (!hexString.isNullOrBlank()) {
                try {
                    Color(android.graphics.Color.parseColor(hexString))
                } catch (_: Exception) {
                    // parseColor throws on a malformed string such as "abc". That failure becomes
                    // the default tone and is cached the same way as a successful parse.
                    DefaultAmbientTone
                }
            } else {
                DefaultAmbientTone
            }

        // Store in cache and return.
        memoryCache[contentId] = parsed
        return parsed
    }

    /** Returns the default fallback tone color. */
    fun getDefaultAmbientTone(): Color = DefaultAmbientTone
}
