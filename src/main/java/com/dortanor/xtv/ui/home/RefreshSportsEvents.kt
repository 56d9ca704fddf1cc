/*
 * Hands the sports-event refresh straight to loadSportsEvents, with no extra handling.
 */
package com.dortanor.xtv.ui.home

private suspend fun HomeViewModel.refreshSportsEvents() = loadSportsEvents()
