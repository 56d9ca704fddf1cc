/*
 * One entry of the home screen list: its id, which selection follows, and the title it shows.
 */
package com.dortanor.xtv.ui.scaffold.home

data class HomeEntry(val id: String, val title: String)
