/*
 * Size levels for an action, ordered Compact to Featured by ordinal.
 */
package com.dortanor.xtv.ui.components

public enum class XtvActionSize {
    Compact,
    Standard,
    Featured,
}
