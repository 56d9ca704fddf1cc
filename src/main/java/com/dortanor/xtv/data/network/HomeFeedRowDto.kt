/*
 * Holds one home-feed row decoded by kotlinx.serialization: row metadata plus its list of items.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent; missing items become
 * an empty list.
 */
@Serializable
data class HomeFeedRowDto(
  val rowId: String = "",
  val title: String = "",
  val reasonCode: String = "",
  val personalization: Boolean = false,
  val freshness: String = "",
  val freshAt: String = "",
  val items: List<HomeFeedItemDto> = emptyList(),
)
