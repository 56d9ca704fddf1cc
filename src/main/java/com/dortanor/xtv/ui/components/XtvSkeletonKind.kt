/*
 * Skeleton shapes a loading placeholder can take, such as rows.
 */
package com.dortanor.xtv.ui.components

enum class XtvSkeletonKind { Posters, Landscape, Rows }
