/*
 * Top-level Compose color constants, each written as a 0xAARRGGBB literal, forming a dark
 * background, red accent and text palette.
 */
package com.example.xhulkeylab.ui.theme

import androidx.compose.ui.graphics.Color

val BlackVoid = Color(0xFF050000)   // ブラック背景
val DarkPanel = Color(0xFF0B0000)   // パネル背景
val BloodRed = Color(0xFFB00000)   // メインレッド
val HotRed = Color(0xFFFF1A1A)   // アクセントレッド
val RedGlow = Color(0x66FF0000)   // 発光レッド
val TextPrimary = Color(0xFFE8DADA)   // テキスト
val TextMuted = Color(0xFFAA8888)
