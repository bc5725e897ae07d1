/*
 * Builds a fixed dark Material 3 color scheme and wraps content in MaterialTheme with it. Material
 * components inside then draw black surfaces with red content.
 */
package com.example.xhulkeylab.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed keep darkColorScheme defaults; as a private top-level value it is built once,
 * not on every recomposition.
 */
private val XhulColors = darkColorScheme(
    primary            = Color(0xFFFF2A2A),
    onPrimary          = Color(0xFF000000),
    secondary          = Color(0xFFFF4D4D),
    onSecondary        = Color(0xFF000000),
    background         = Color(0xFF000000),
    onBackground       = Color(0xFFFF2A2A),
    surface            = Color(0xFF050505),
    onSurface          = Color(0xFFFF2A2A),
    surfaceVariant     = Color(0xFF0A0A0A),
    onSurfaceVariant   = Color(0xFFFF4D4D),
    error              = Color(0xFFFF2A2A),
    onError            = Color(0xFF000000),
    outline            = Color(0xFFFF2A2A),
    outlineVariant     = Color(0xFF7A0000),
)

@Composable
fun XhulKeylabTheme(content: @Composable () -> Unit) {
    // Only colors are set, so typography and shapes stay at Material defaults.
    MaterialTheme(
        colorScheme = XhulColors,
        content     = content
    )
}
