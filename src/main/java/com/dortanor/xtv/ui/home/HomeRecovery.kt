/*
 * Pairs a home item with a message and an attempt count, default zero.
 */
package com.dortanor.xtv.ui.home

data class HomeRecovery(
    val item: HomeItem,
    val message: String,
    val attempts: Int = 0,
)
