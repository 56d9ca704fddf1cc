/*
 * Holds matched titles plus a flag marking the result as partial.
 */
package com.dortanor.xtv.data.repository

import com.dortanor.xtv.data.Title

data class ContentSearchResult(
    val items: List<Title>,
    val partial: Boolean = false,
)
