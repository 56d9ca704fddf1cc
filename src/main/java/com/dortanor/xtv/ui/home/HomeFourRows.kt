package com.dortanor.xtv.ui.home

/** The four content rows shown on Home. */
data class HomeFourRows(
    val continueWatching: List<HomeItem>,
    val featuredMovies: List<HomeItem>,
    val featuredSeries: List<HomeItem>,
    val discover: List<HomeItem>,
)
