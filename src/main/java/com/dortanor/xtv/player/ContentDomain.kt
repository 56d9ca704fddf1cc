/*
 * Content kinds. NONE and both VOD kinds share VOD buffering.
 */
package com.dortanor.xtv.player

enum class ContentDomain { NONE, LIVE, VOD_MOVIE, VOD_SERIES }
