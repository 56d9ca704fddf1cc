/*
 * Wraps a square QR grid stored row-major; true marks a dark module.
 */
package com.dortanor.xtv.ui.components

class QrMatrix(val size: Int, private val bits: BooleanArray) {
    operator fun get(x: Int, y: Int): Boolean = bits[y * size + x]
}
