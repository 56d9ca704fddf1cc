/*
 * Four capability tiers, weakest first, derived from device scores.
 */
package com.dortanor.xtv.ui.components

enum class PerformanceTier { LOW, MID, HIGH, ULTRA }
