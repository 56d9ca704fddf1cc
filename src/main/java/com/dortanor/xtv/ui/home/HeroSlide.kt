/*
 * Describes one hero slide: a home item, its display labels, an action type and optional live or
 * sports event data.
 */
package com.dortanor.xtv.ui.home

import com.dortanor.xtv.data.network.LiveEventDto
import com.dortanor.xtv.data.network.SportsEventDto

data class HeroSlide(
  val item: HomeItem,
  val kicker: String,
  val primaryLabel: String,
  val secondaryLabel: String,
  val actionType: HeroActionType = HeroActionType.PLAY_VOD,
  val event: LiveEventDto? = null,
  val sportsEvent: SportsEventDto? = null,
) {
  /**
   * Delegates to the item's key, so a slide and its item always share one key.
   */
  val key: String get() = item.key
}
