package com.dortanor.xtv.ui.epg

/**
 * Bundles the filters and revision number that together describe one live-page request.
 */
internal data class LivePageQuery(
    val category: String?,
    val start: Int?,
    val r02: Boolean,
    val moment: String,
    val sport: String?,
    val revision: Long,
)
