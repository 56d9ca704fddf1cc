/*
 * Chooses which view kind video playback starts on, from the device build strings. The lazy value
 * is computed on first read and then reused for the whole process.
 */
package com.dortanor.xtv.performance

import android.os.Build
import java.util.Locale

object PlaybackSurfacePolicy {
    /**
     * Prefers TextureView when the hardware, board or manufacturer matches known
     * Realtek, meson, mt58/mt56, TCL or CVTE identifiers; SurfaceView otherwise.
     */
    val initialMode: SurfaceMode by lazy {
        // Locale.ROOT keeps lowercasing independent of the device language, so the substring
        // checks behave the same everywhere.
        val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
        val board = Build.BOARD.lowercase(Locale.ROOT)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

        val rtkOrMeson = hardware.contains("rtd") ||
            hardware.contains("realtek") ||
            board.contains("rtd") ||
            board.contains("realtek") ||
            hardware.contains("meson") ||
            board.contains("meson") ||
            hardware.contains("mt58") ||
            hardware.contains("mt56") ||
            manufacturer.contains("tcl") ||
            manufacturer.contains("cvte")

        // Matching is by substring, so any hardware value containing "mt58" selects TEXTURE_VIEW.
        if (rtkOrMeson) SurfaceMode.TEXTURE_VIEW else SurfaceMode.SURFACE_VIEW
    }
}
