/*
 * Converts an HSV colour to an opaque Compose Color by splitting the hue into six sectors and
 * spreading chroma across the channels.
 */
package com.example.xhulkeylab

import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.floor

object ColorUtils {
    // hue in degrees (wrapped into [0..360)), s,v in [0..1]
    fun hsvToRgb(hueDeg: Float, s: Float, v: Float): Color {
        val c = v * s
        val h = ((hueDeg % 360f + 360f) % 360f) / 60f
        val x = c * (1 - abs(h % 2 - 1))
        val m = v - c
        // The sector picks which channel gets full chroma c and which gets x. For example, hue 90
        // gives h=1.5 and sector 1, so green is full and red is half.
        val (r1, g1, b1) = when (floor(h).toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        return Color(r1 + m, g1 + m, b1 + m, 1f)
    }
}
