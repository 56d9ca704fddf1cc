/*
 * Declares three event states: LIVE, UPCOMING and UNCONFIRMED, in that order.
 */
package com.dortanor.xtv.ui.home

enum class HomeEventStatus { LIVE, UPCOMING, UNCONFIRMED }
