/*
 * Defines the four screen directions: left, right, up and down.
 */
package com.dortanor.xtv.ui.home

enum class HomeDirection { LEFT, RIGHT, UP, DOWN }
