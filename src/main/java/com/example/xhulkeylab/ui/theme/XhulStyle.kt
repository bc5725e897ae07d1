package com.example.xhulkeylab.ui.theme

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both helpers are composable because the Material defaults builders they call are composable.
 * Each call returns a new color set from these fields, and any role not passed keeps the current
 * theme's default.
 */
object XhulStyle {
    // 色をここで一元管理
    val red      = Color(0xFFFF2A2A)
    /**
     * Same value as BloodRed in Color.kt but declared separately, so changing one leaves the other
     * unchanged.
     */
    val redDim   = Color(0xFFB00000)
    val black    = Color(0xFF000000)
    /**
     * Used as the text field container color in focused, unfocused and disabled states alike.
     */
    val surface  = Color(0xFF050505)

    // OutlinedTextField用のTextFieldColors
    @Composable
    fun outlinedFieldColors() = OutlinedTextFieldDefaults.colors(
        // ── テキスト
        unfocusedTextColor      = red,
        focusedTextColor        = red,
        disabledTextColor       = redDim,
        // ── 枠線
        unfocusedBorderColor    = redDim,
        focusedBorderColor      = red,
        disabledBorderColor     = redDim,
        // ── 背景
        unfocusedContainerColor = surface,
        focusedContainerColor   = surface,
        disabledContainerColor  = surface,
        // ── ラベル
        unfocusedLabelColor     = redDim,
        focusedLabelColor       = red,
        // ── プレースホルダー
        unfocusedPlaceholderColor = redDim,
        focusedPlaceholderColor   = redDim,
        // ── カーソル
        cursorColor             = red,
    )

    // OutlinedButton用
    @Composable
    fun outlinedButtonColors() = ButtonDefaults.outlinedButtonColors(
        containerColor         = black,
        contentColor           = red,
    )
}
