/*
 * Choices stored with each spatial target; update treats a change of mode as movement.
 */
package com.dortanor.xtv.ui.components

enum class SpatialFocusMode {
    CAPSULE,
    RING,
    COMPACT,
}
