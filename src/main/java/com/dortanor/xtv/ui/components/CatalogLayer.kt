/*
 * Three mutually exclusive screen layers that catalogLayer chooses between.
 */
package com.dortanor.xtv.ui.components

enum class CatalogLayer {
    CATALOG,
    LOADING,
    DETAIL,
}
