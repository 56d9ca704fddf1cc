/*
 * Holds the three display groups that movieCategoryGroups builds from categories.
 */
package com.dortanor.xtv.ui.movies

import com.dortanor.xtv.data.network.CategoryDto

data class MovieCategoryGroups(
    val platforms: List<CategoryDto>,
    val genres: List<CategoryDto>,
    val other: List<CategoryDto>,
)
