/*
 * Pairs the progress entries with the media records as one value, without filtering or reordering
 * either list.
 */
package com.dortanor.xtv.ui.myxtv

import com.dortanor.xtv.data.local.HomeMediaEntity
import com.dortanor.xtv.data.local.ProgressEntity

private fun combineHistory(
    progress: List<ProgressEntity>,
    media: List<HomeMediaEntity>,
    generation: Int
): Pair<List<ProgressEntity>, List<HomeMediaEntity>> =
    progress to media
