/*
 * Orders live categories into a two-level list where each top-level category is followed by its
 * children. It falls back to a flat, deduplicated list whenever the parent links cannot be
 * trusted.
 */
package com.dortanor.xtv.data

import com.dortanor.xtv.data.network.CategoryDto

internal fun orderedLiveCategories(categories: List<CategoryDto>): List<CategoryDto> {
    val withValidIds = categories.filter { it.id.isNotBlank() }
    val uniqueCategories = withValidIds.distinctBy { it.id }
    // With no parent links at all, the deduplicated list is returned in input order.
    if (uniqueCategories.none { it.parentId != null }) {
        return uniqueCategories
    }
    // Blank or duplicate ids were dropped: the hierarchy can't be trusted, so flatten it.
    if (uniqueCategories.size != categories.size) {
        return uniqueCategories.map { it.copy(parentId = null) }
    }

    val categoriesById = uniqueCategories.associateBy { it.id }
    val hasInvalidParent = uniqueCategories.any { category ->
        val parentId = category.parentId ?: return@any false
        val parent = categoriesById[parentId] ?: return@any true
        // A self-parent, or a parent that has its own parent, would need more than two levels, so
        // the whole hierarchy is flattened.
        parent.id == category.id || parent.parentId != null
    }
    if (hasInvalidParent) return uniqueCategories.map { it.copy(parentId = null) }

    val childrenByParent = uniqueCategories
        .filter { it.parentId != null }
        .groupBy { it.parentId }

    // Example: [A, B(parent A), C] becomes [A, B, C], and children keep their input order under
    // each parent.
    return uniqueCategories
        .filter { it.parentId == null }
        .flatMap { parent -> listOf(parent) + childrenByParent[parent.id].orEmpty() }
}
