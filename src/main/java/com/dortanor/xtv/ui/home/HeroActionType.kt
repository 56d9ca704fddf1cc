/*
 * Kinds of action a hero slide can carry; HeroSlide defaults to PLAY_VOD.
 */
package com.dortanor.xtv.ui.home

enum class HeroActionType {
  PLAY_VOD,
  CONTINUE_VOD,
  OPEN_LIVE,
  PLAY_LIVE,
  RETRY_RECOVERY,
  OPEN_EVENT,
}
