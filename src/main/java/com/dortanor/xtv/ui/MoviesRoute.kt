/*
 * Declares a serializable singleton route for movies that carries no parameters.
 */
package com.dortanor.xtv.ui

import kotlinx.serialization.Serializable

@Serializable
object MoviesRoute
