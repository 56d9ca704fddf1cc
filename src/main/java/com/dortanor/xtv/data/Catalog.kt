/*
 * Serializable wrapper for a list of titles, which is empty when the input omits it.
 */
package com.dortanor.xtv.data

import kotlinx.serialization.Serializable

@Serializable
data class Catalog(
    val titles: List<Title> = emptyList(),
)
