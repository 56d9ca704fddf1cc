/*
 * Declares a serializable singleton route with no parameters, unlike LiveRoute's fields.
 */
package com.dortanor.xtv.ui

import kotlinx.serialization.Serializable

@Serializable
object MyXtvRoute
