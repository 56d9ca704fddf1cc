/*
 * Lists the two actions a sports event can trigger: play or detail.
 */
package com.dortanor.xtv.ui.sports

enum class SportsEventAction {
  PLAY,
  DETAIL,
}
