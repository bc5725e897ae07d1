/*
 * Builds an editing screen for eight pads whose settings live in MainViewModel. A header row shows
 * the connection status and a Reconnect button, then a row of column headings, then one editable
 * row per pad. Each row reads its config from `padConfigs` and sends every edit straight to the
 * model's update methods. The only state held here is whether a dialog or menu is open and the
 * dialog's slider values. A pad's colour is set either by tapping its swatch to step through fixed
 * presets, or by long-pressing to open an RGB dialog that commits only on Apply.
 */
package com.example.xhulkeylab.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.xhulkeylab.MainViewModel
import com.example.xhulkeylab.midi.Screen
import com.example.xhulkeylab.ui.theme.XhulStyle
import kotlin.math.roundToInt

/**
 * Collects the model's connection, status and busy flows as Compose state, so the header
 * recomposes whenever any of them emits.
 */
@Composable
fun MainScreen(vm: MainViewModel) {
    val connected by vm.isConnected.collectAsState()
    val statusMsg by vm.latestStatus.collectAsState()
    val busy by vm.isBusy.collectAsState()

    // systemBarsPadding comes before padding, so the 12 dp margin sits inside the system bar
    // insets. The whole column scrolls, which keeps all eight rows reachable on short screens.
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(12.dp).verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Xhul Laboratory", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(12.dp))
            // The status is drawn in full red while connected and in dim red otherwise. It is
            // limited to one line so a long message cannot push the button down.
            Text(
                statusMsg,
                color = if (connected) XhulStyle.red else XhulStyle.redDim,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            // The weighted spacer takes all leftover width, pushing the Reconnect button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The button is disabled while the model reports busy, so a reconnect cannot be
            // started again before the current one finishes. During that time its label is an
            // ellipsis.
            OutlinedButton(
                onClick = { vm.reconnect() },
                enabled = !busy,
                colors = XhulStyle.outlinedButtonColors(),
                border = BorderStroke(1.dp, XhulStyle.red)
            ) { Text(if (busy) "…" else "Reconnect") }
        }

        Spacer(Modifier.height(10.dp))

        Divider(color = XhulStyle.redDim)
        Spacer(Modifier.height(10.dp))

        // Headers
        PatchHeaderRow()
        Spacer(Modifier.height(6.dp))
        Divider(color = XhulStyle.redDim)
        Spacer(Modifier.height(6.dp))

        // The pad count is fixed at eight, so indices 0 to 7 must exist in `padConfigs`. Rows show
        // the index plus one.
        repeat(8) { i ->
            PatchRow(i, vm)
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * The 6 dp spacing and most cell widths repeat those in PatchRow, so both functions need the same
 * change to keep each heading above its field.
 */
@Composable
private fun PatchHeaderRow() {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("#", Modifier.width(20.dp), style = MaterialTheme.typography.labelSmall)
        Text("Name", Modifier.weight(2.2f), style = MaterialTheme.typography.labelSmall)
        Text("Icon", Modifier.width(88.dp), style = MaterialTheme.typography.labelSmall)
        Text("Col", Modifier.width(36.dp), style = MaterialTheme.typography.labelSmall)
        Text("Ch", Modifier.width(56.dp), style = MaterialTheme.typography.labelSmall)
        Text("MSB", Modifier.width(56.dp), style = MaterialTheme.typography.labelSmall)
        Text("LSB", Modifier.width(56.dp), style = MaterialTheme.typography.labelSmall)
        Text("PC", Modifier.width(56.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The row displays whatever the model holds for this index. Edits are not kept locally, so a field
 * shows a new value only once the model's stored config changes.
 */
@Composable
private fun PatchRow(index: Int, model: MainViewModel) {
    val cfg = model.padConfigs[index]
    // This flag is remembered per row, so each pad opens its own dialog.
    var showColorDialog by remember { mutableStateOf(false) }

    if (showColorDialog) {
        // Apply closes the dialog before passing the colour to the model. Cancel or dismissing
        // only closes it and leaves the pad unchanged.
        ColorPickerDialog(
            title = "Pad ${index + 1} Color",
            initial = cfg.color,
            onDismiss = { showColorDialog = false },
            onApply = { c ->
                showColorDialog = false
                model.updatePadColor(index, c)
            }
        )
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${index + 1}", Modifier.width(20.dp), style = MaterialTheme.typography.labelMedium)
        // Every keystroke is sent to the model as the whole new name.
        OutlinedTextField(
            value = cfg.name,
            onValueChange = { model.updatePadName(index, it) },
            modifier = Modifier.weight(2.2f),
            singleLine = true,
            colors = XhulStyle.outlinedFieldColors()
        )
        IconDropdownCompact(cfg.icon, onPick = { model.updatePadIcon(index, it) }, modifier = Modifier.width(88.dp))
        // Tap to cycle to next preset; Long-press to choose exact RGB
        ColorSwatch(
            color = cfg.color,
            onClick = {
                // Cycle preset colors
                model.updatePadColor(index, nextPresetColor(cfg.color))
            },
            onLongPress = { showColorDialog = true },
            modifier = Modifier.size(32.dp)
        )
        SmallNumberField(cfg.midiChannel, { model.updatePadChannel(index, it) }, width = 56.dp)
        // Each bank/program field passes the other two current values, so updatePadBankPc always
        // gets a full triple. For example, typing 5 into LSB with msb 0 and pc 12 calls
        // updatePadBankPc(index, 0, 5, 12).
        SmallNumberField(cfg.msb, { model.updatePadBankPc(index, it, cfg.lsb, cfg.pc) }, width = 56.dp)
        SmallNumberField(cfg.lsb, { model.updatePadBankPc(index, cfg.msb, it, cfg.pc) }, width = 56.dp)
        SmallNumberField(cfg.pc, { model.updatePadBankPc(index, cfg.msb, cfg.lsb, it) }, width = 56.dp)
    }
}

/**
 * The text always comes from `value`, and input that does not parse as an integer is dropped.
 * Deleting "12" to "1" sends 1, but clearing the field sends nothing and the field keeps showing
 * 1. No range is checked here, so "-3" parses and is passed on.
 */
@Composable
private fun SmallNumberField(value: Int, onChange: (Int) -> Unit, width: Dp) {
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { s -> s.toIntOrNull()?.let(onChange) },
        modifier = Modifier.width(width),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = XhulStyle.outlinedFieldColors()
    )
}

/**
 * The button shows the current icon's name. The list order sets the menu order, and only these
 * eleven icons can be picked here.
 */
@Composable
private fun IconDropdownCompact(icon: Screen.Icon, onPick: (Screen.Icon) -> Unit, modifier: Modifier = Modifier) {
    val all = listOf(
        Screen.Icon.Piano, Screen.Icon.EPiano, Screen.Icon.Organ,
        Screen.Icon.Strings, Screen.Icon.Pads, Screen.Icon.Lead,
        Screen.Icon.Bass, Screen.Icon.Brass, Screen.Icon.Drums,
        Screen.Icon.Computer, Screen.Icon.Logo
    )
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), colors = XhulStyle.outlinedButtonColors(), border = BorderStroke(1.dp, XhulStyle.redDim)) {
            Text(icon.name, maxLines = 1)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            all.forEach { ic ->
                DropdownMenuItem(
                    text = { Text(ic.name, color = XhulStyle.red) },
                    onClick = { expanded = false; onPick(ic) }
                )
            }
        }
    }
}

/**
 * An empty Surface filled with the colour. combinedClickable separates a tap from a long press, so
 * one swatch can offer both actions.
 */
@Composable
private fun ColorSwatch(color: Color, onClick: () -> Unit, onLongPress: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        tonalElevation = 2.dp,
        shadowElevation = 1.dp,
        color = color,
        modifier = modifier
            .border(1.dp, XhulStyle.redDim)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
    ) {}
}

@Composable
private fun ColorPickerDialog(
    title: String,
    initial: Color,
    onDismiss: () -> Unit,
    onApply: (Color) -> Unit
) {
    // Channels start from the initial colour once, when the dialog enters composition. Slider's
    // default 0 to 1 range matches Color's float channels.
    var r by remember { mutableFloatStateOf(initial.red) }
    var g by remember { mutableFloatStateOf(initial.green) }
    var b by remember { mutableFloatStateOf(initial.blue) }
    // The preview is rebuilt on each recomposition, and Color(r, g, b) is fully opaque, so the
    // initial colour's alpha is not kept.
    val preview = Color(r, g, b)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = XhulStyle.red) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(color = preview, tonalElevation = 2.dp, modifier = Modifier.size(44.dp)) {}
                    Spacer(Modifier.width(12.dp))
                    // Shows each channel scaled to 0 to 255 and rounded. For example, r = 0.5
                    // gives 127.5, which rounds to 128.
                    Text("RGB ${(255f*r).roundToInt()}, ${(255f*g).roundToInt()}, ${(255f*b).roundToInt()}", color = XhulStyle.red)
                }
                Text("R", color = XhulStyle.red)
                Slider(value = r, onValueChange = { r = it })
                Text("G", color = XhulStyle.red)
                Slider(value = g, onValueChange = { g = it })
                Text("B", color = XhulStyle.red)
                Slider(value = b, onValueChange = { b = it })
            }
        },
        confirmButton = {
            TextButton(onClick = { onApply(preview) }) { Text("Apply", color = XhulStyle.red) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = XhulStyle.red) } }
    )
}

/**
 * indexOf relies on Color equality, so only an exact preset match advances the cycle. Any other
 * colour, such as one set in the dialog, restarts at the first preset.
 */
private fun nextPresetColor(current: Color): Color {
    val presets = listOf(
        Color(0xFFFF8000), // orange
        Color(0xFFB300FF), // purple
        Color(0xFFFF0000), // red
        Color(0xFFFFFF00), // yellow
        Color(0xFF00FF00), // green
        Color(0xFF00FFFF), // cyan
        Color(0xFF0000FF), // blue
        Color(0xFFFF00FF)  // magenta
    )
    val idx = presets.indexOf(current)
    // The modulo wraps the last preset to the first. Blue at index 6 steps to magenta at 7, and
    // magenta steps to (7 + 1) % 8 = 0, which is orange.
    return if (idx >= 0) presets[(idx + 1) % presets.size] else presets.first()
}
