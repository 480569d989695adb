/*
 * Paints a StageModel frame onto an Android Canvas and converts ARGB pixels into the three planes
 * of a YUV Image. draw fills the background and brand text. It then shows either the title and
 * subtitle or the lyric lines with sung and unsung colouring, followed by the footer and pips.
 * writeYuv reads pixels row-major as w by h.
 */
package com.telrania.cast

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.Image
import com.telrania.playback.StageModel

object StageCanvas {
    fun draw(canvas: Canvas, paint: Paint, model: StageModel, w: Int, h: Int) {
        canvas.drawColor(0xFF111E32.toInt()); paint.color = 0xFF39E2B8.toInt()
        paint.textSize = 22f; paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("TelraNia", 24f, 36f, paint)
        if (model.lines.isEmpty()) {
            paint.textSize = 30f; paint.color = Color.WHITE
            canvas.drawText(model.title.take(42), 24f, 155f, paint)
            paint.textSize = 20f; paint.color = 0xFF39E2B8.toInt()
            canvas.drawText(model.subtitle, 24f, 192f, paint)
        } else {
            model.lines.forEachIndexed { row, line ->
                paint.textSize = 30f; paint.typeface = Typeface.DEFAULT_BOLD
                val full = line.fragments.joinToString("") { it.text }
                val width = paint.measureText(full); val max = (w - 48).toFloat()
                // Shrinks the text so the joined line fits between 24px margins; for example, with
                // w 640 the maximum is 592, so a 740px line drops to size 24.
                if (width > max) paint.textSize = 30f * max / width
                // Rows are 76px apart, and the first baseline sits at 150.
                val y = 150f + row * 76
                var x = 24f
                line.fragments.forEach { fragment ->
                    paint.color = fragment.color
                    // The first fragment.sung characters use the fragment colour and the rest use
                    // grey if upcoming or white otherwise, with x advancing by each measured
                    // width.
                    val sung = fragment.text.take(fragment.sung)
                    canvas.drawText(sung, x, y, paint); x += paint.measureText(sung)
                    paint.color = if (line.upcoming) 0xFFA0A0A0.toInt() else Color.WHITE
                    val rest = fragment.text.drop(fragment.sung)
                    canvas.drawText(rest, x, y, paint); x += paint.measureText(rest)
                }
                // Ruby text is capped at 80 characters and drawn 23px below the lyric baseline at
                // the fixed small size.
                paint.textSize = 16f; paint.color = Color.LTGRAY; canvas.drawText(line.ruby.take(80), 24f, y + 23f, paint)
            }
        }
        paint.textSize = 18f; paint.color = Color.LTGRAY
        canvas.drawText(model.footer, 24f, h - 28f, paint)
        // Pips sit at fixed positions starting at x 260, 18px apart, regardless of w and h.
        model.pips.forEachIndexed { index, on -> paint.color = if (on) 0xFF39E2B8.toInt() else Color.GRAY; canvas.drawCircle(260f + index * 18f, 280f, 5f, paint) }
    }

    fun writeYuv(image: Image, pixels: IntArray, w: Int, h: Int) {
        val yPlane = image.planes[0]; val uPlane = image.planes[1]; val vPlane = image.planes[2]
        for (y in 0 until h) for (x in 0 until w) {
            val p = pixels[y * w + x]; val r = p shr 16 and 0xff; val g = p shr 8 and 0xff; val b = p and 0xff
            // This is the common integer BT.601 limited-range formula; for white, (255*220+128)>>8
            // is 219, plus 16 gives 235.
            val yValue = (16 + ((r * 66 + g * 129 + b * 25 + 128) shr 8)).coerceIn(0, 255)
            // Absolute put leaves the buffer position untouched, and the row and pixel strides
            // follow the Image's own layout.
            yPlane.buffer.put(y * yPlane.rowStride + x * yPlane.pixelStride, yValue.toByte())
            // Each chroma value comes from the top-left pixel of its 2x2 block, with no averaging.
            if (x % 2 == 0 && y % 2 == 0) {
                val uValue = (128 + ((-38 * r - 74 * g + 112 * b + 128) shr 8)).coerceIn(0, 255)
                val vValue = (128 + ((112 * r - 94 * g - 18 * b + 128) shr 8)).coerceIn(0, 255)
                val uvX = x / 2; val uvY = y / 2
                uPlane.buffer.put(uvY * uPlane.rowStride + uvX * uPlane.pixelStride, uValue.toByte())
                vPlane.buffer.put(uvY * vPlane.rowStride + uvX * vPlane.pixelStride, vValue.toByte())
            }
        }
    }
}
