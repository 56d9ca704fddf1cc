package com.dortanor.xtv.ui.home

import kotlinx.serialization.Serializable

/**
 * Serializable enum for the two live actions the Home can request.
 */
@Serializable
enum class HomeLiveIntent { OPEN_LIVE, PLAY_LIVE }
