/*
 * A serializable singleton with no fields, so every decode yields this object.
 */
package com.dortanor.xtv.ui

import kotlinx.serialization.Serializable

@Serializable
object HomeRoute
