/*
 * Immutable value grouping a patch's name, icon and color with unchecked MIDI numbers.
 */
package com.example.xhulkeylab.model

import androidx.compose.ui.graphics.Color
import com.example.xhulkeylab.midi.Screen

data class PatchConfig(
    val name: String,
    val icon: Screen.Icon,
    val color: Color,
    val msb: Int,
    val lsb: Int,
    val pc: Int,
    val midiChannel: Int
)
