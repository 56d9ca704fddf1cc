/*
 * What a context-menu action does; the menu picks the action's icon and colour from it.
 */
package com.dortanor.xtv.ui.components

enum class XtvActionRole { Default, Resume, Approve, Disapprove, Destructive, Certain, Cancel, Episodes, Quality }
