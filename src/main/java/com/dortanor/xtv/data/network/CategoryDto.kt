/*
 * Serializable category record whose parentId defaults to null when absent.
 */
package com.dortanor.xtv.data.network

import kotlinx.serialization.Serializable

@Serializable data class CategoryDto(
    val id: String, val name: String, val parentId: String? = null,
)
