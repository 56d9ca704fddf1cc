/*
 * Packs the three home lists into one Triple, as given and in argument order, with no filtering.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.local.ProgressEntity

internal suspend fun combineHomeLists(
    progress: List<ProgressEntity>,
    cached: List<HomeMediaEntity>,
    discovery: List<HomeItem>,
): Triple<List<ProgressEntity>, List<HomeMediaEntity>, List<HomeItem>> = Triple(progress, cached, discovery)
