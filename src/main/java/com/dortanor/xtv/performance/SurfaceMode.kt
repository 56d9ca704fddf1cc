/*
 * Lists the two view kinds a playback surface can render on.
 */
package com.dortanor.xtv.performance

enum class SurfaceMode { TEXTURE_VIEW, SURFACE_VIEW }
