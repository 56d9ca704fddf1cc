/*
 * Defines a fixed set of five symbols, ordered as declared.
 */
package com.dortanor.xtv.ui.components

enum class XtvSymbol { Search, Library, Continue, Channel, Settings }
