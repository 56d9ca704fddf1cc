/*
 * Defines a fixed set of symbols, ordered as declared.
 */
package com.dortanor.xtv.ui.components

enum class XtvSymbol { Search, Library, Continue, Channel, Settings, Clear, Close }
