/*
 * Turns a string into a QR module grid with ZXing and paints it as black squares on a white
 * rounded tile. buildQrMatrix copies the encoder's bit matrix into a QrMatrix. QrCodeView rebuilds
 * that matrix only when its content changes, then scales the grid plus a four-module quiet zone to
 * fit the smaller side of the canvas and centers it.
 */
package com.dortanor.xtv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

/**
 * Encodes [text] into a QR module matrix locally with ZXing. Returns null for blank text or when
 * encoding fails.
 */
fun buildQrMatrix(text: String, level: ErrorCorrectionLevel = ErrorCorrectionLevel.M): QrMatrix? {
    // Blank input gives null, so the view shows an empty white tile.
    if (text.isBlank()) return null
    return try {
        val hints =
            mapOf(
                EncodeHintType.ERROR_CORRECTION to level,
                EncodeHintType.MARGIN to 0,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
        // Margin 0 keeps the quiet zone out of the matrix, because the view adds it itself when
        // drawing.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val n = matrix.width
        // Width is used for both sides, and bits are stored row by row at index y * n + x, the
        // same layout that QrMatrix.get reads.
        val bits = BooleanArray(n * n)
        for (y in 0 until n) {
            val base = y * n
            for (x in 0 until n) bits[base + x] = matrix[x, y]
        }
        QrMatrix(n, bits)
    } catch (throwable: Throwable) {
        null
    }
}

/**
 * Renders [content] as a QR code centered in a white, fixed-aspect tile. The quiet zone is drawn
 * inside the white area.
 */
@Composable
fun QrCodeView(
    content: String,
    modifier: Modifier = Modifier,
) {
    val matrix = remember(content) { buildQrMatrix(content) }
    Box(
        modifier =
            modifier
                .aspectRatio(1f)
                .background(Color.White, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (matrix != null) {
            Canvas(Modifier.fillMaxSize()) {
                val quietModules = 4
                val total = matrix.size + quietModules * 2
                // Example: a 25-module code gives total 33; on a 300 px canvas the cell is
                // floor(300 / 33) = 9, code is 297 and each offset is 1.5. Cells stay whole pixels
                // and never drop below 1.
                val cell = floor(size.minDimension / total).coerceAtLeast(1f)
                val code = total * cell
                val ox = (size.width - code) / 2f
                val oy = (size.height - code) / 2f
                for (y in 0 until matrix.size) {
                    for (x in 0 until matrix.size) {
                        if (matrix[x, y]) {
                            drawRect(
                                color = Color.Black,
                                topLeft = Offset(ox + (x + quietModules) * cell, oy + (y + quietModules) * cell),
                                size = Size(cell, cell),
                            )
                        }
                    }
                }
            }
        }
    }
}
