/*
 * Holds a catalog, target type, target ID and display title.
 */
package com.dortanor.xtv.ui.settings

data class XtvProtectTarget(val catalog: String, val targetType: String, val targetId: String, val title: String)
