/*
 * Four possible actions for the main hero button; sportsHeroCtaText gives each one its label.
 */
package com.dortanor.xtv.ui.sports

/**
 * Acción contextual del CTA principal del Hero.
 */
enum class SportsHeroAction {
    WATCH_EVENT,
    EVENT_DETAILS,
    WATCH_CHANNEL,
    NO_ACTION
}
