/*
 * Declares a serializable singleton route with no parameters.
 */
package com.dortanor.xtv.ui

import kotlinx.serialization.Serializable

@Serializable
object SeriesRoute
