/*
 * Style choices for an action, ordered Primary, Secondary, then Quiet.
 */
package com.dortanor.xtv.ui.components

public enum class XtvActionStyle {
    Primary,
    Secondary,
    Quiet,
}
