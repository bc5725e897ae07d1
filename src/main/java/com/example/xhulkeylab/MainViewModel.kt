/*
 * Holds the UI state for a MIDI keyboard controller: it loads saved settings, connects to the
 * device, reacts to incoming MIDI, and sends colours, screen content and bank/program messages
 * back out. Start-up runs loadAllFromStore and then connectFresh in one coroutine, so the saved
 * hue and selected pad are in place before the first LED paint and screen refresh. Encoder CC
 * messages change the master hue, and note-on messages map to pads and go through activatePad. The
 * editor update methods change padConfigs, save the whole pad, and redraw the device when that pad
 * is selected. Each settings write is launched into viewModelScope and is not awaited.
 */
package com.example.xhulkeylab

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xhulkeylab.midi.MidiDeviceController
import com.example.xhulkeylab.midi.PadMapping
import com.example.xhulkeylab.midi.Screen
import com.example.xhulkeylab.model.PatchConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(app: Application) : AndroidViewModel(app) {

    // --- Persistence ---
    private val store = SettingsStore(app.applicationContext)

    /**
     * A single controller is shared by the connect sequence, the input callbacks, and the LED and
     * screen calls, and onCleared shuts it down.
     */
    private val controller = MidiDeviceController(app.applicationContext)

    // Ensures connect work never overlaps
    private val connectMutex = Mutex()

    /**
     * Each setStatus call overwrites this value, so only the most recent message is kept.
     */
    private val _latestStatus = MutableStateFlow("Starting…")
    val latestStatus: StateFlow<String> = _latestStatus.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // True while a connect/reconnect is in progress.
    private val _isBusy = MutableStateFlow(false)
    /**
     * Stays true for the whole of connectFresh, including a failed attempt, because it is cleared
     * in a finally block.
     */
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    // Default master = orange; default pads = purple
    private val DEFAULT_MASTER_COLOR = Color(1f, 0.5f, 0f, 1f)
    /**
     * The master default only lasts until loadAllFromStore replaces it with the colour of the
     * saved hue.
     */
    private val DEFAULT_PATCH_COLOR = Color(0.7f, 0.0f, 1.0f, 1f)

    // Encoder -> master colour (HSV)
    private var hueDeg: Float = 30f
    /**
     * Only CC messages with this controller number reach the hue logic; onCcMessage ignores every
     * other CC.
     */
    private val encoderCc = 116
    /**
     * Each encoder tick moves the hue by 5 degrees, so 72 ticks in one direction make a full
     * circle.
     */
    private val hueStepDegreesPerTick = 5f

    private val _masterColor = MutableStateFlow(DEFAULT_MASTER_COLOR)
    val masterColor: StateFlow<Color> = _masterColor.asStateFlow()

    // Pad configs (8)
    val padConfigs: SnapshotStateList<PatchConfig> = mutableStateListOf(
        PatchConfig("Patch 1", Screen.Icon.Piano, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 0, midiChannel = 1),
        PatchConfig("Patch 2", Screen.Icon.Organ, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 1, midiChannel = 1),
        PatchConfig("Patch 3", Screen.Icon.Strings, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 2, midiChannel = 1),
        PatchConfig("Patch 4", Screen.Icon.Pads, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 3, midiChannel = 1),
        PatchConfig("Patch 5", Screen.Icon.Lead, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 4, midiChannel = 1),
        PatchConfig("Patch 6", Screen.Icon.EPiano, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 5, midiChannel = 1),
        PatchConfig("Patch 7", Screen.Icon.Brass, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 6, midiChannel = 1),
        PatchConfig("Patch 8", Screen.Icon.Bass, DEFAULT_PATCH_COLOR, msb = 0, lsb = 0, pc = 7, midiChannel = 1),
    )

    /**
     * Null means no pad is chosen; it is saved as -1, and only 0..7 is restored on load.
     */
    private val _selectedPad = MutableStateFlow<Int?>(null)
    val selectedPad: StateFlow<Int?> = _selectedPad.asStateFlow()

    // Whether the MIDI input callbacks are registered for the current connection
    private var inputStarted = false

    // Debounce/coalesce fast encoder turns into one LED update
    private var encoderPaintJob: Job? = null

    /**
     * Loading comes before connecting so that connectFresh paints the saved master colour and
     * redraws the saved pad's screen.
     */
    init {
        viewModelScope.launch {
            loadAllFromStore()
            connectFresh("Searching for Keyboard Controller…")
        }
    }

    /**
     * Cancelling the pending debounced paint first keeps a delayed job from reaching the
     * controller after shutdown.
     */
    override fun onCleared() {
        encoderPaintJob?.cancel()
        controller.shutdown()
        super.onCleared()
    }

    /**
     * Goes through connectMutex, so a call made while a connect is running waits, then performs
     * its own full disconnect and connect.
     */
    fun reconnect() {
        viewModelScope.launch { connectFresh("Reconnecting…") }
    }

    // --- Settings load ---
    private suspend fun loadAllFromStore() {
        val savedHue = store.getInt(SettingsKeys.MASTER_HUE, 30)
        // For example, a saved 30 gives 30f, and a saved 400 gives 40f.
        hueDeg = (savedHue % 360).toFloat()
        _masterColor.value = ColorUtils.hsvToRgb(hueDeg, 1f, 1f)

        val selected = store.getInt(SettingsKeys.SELECTED_PAD, -1)
        // The -1 sentinel and any other out-of-range value become null.
        _selectedPad.value = if (selected in 0..7) selected else null

        // Each pad's current entry is passed as the default for every key, so a pad with nothing
        // stored keeps its built-in values.
        for (i in 0 until 8) {
            val cur = padConfigs[i]

            val name = store.get(SettingsKeys.padName(i), cur.name)
            val iconName = store.get(SettingsKeys.padIcon(i), cur.icon.name)
            val parsedIcon = safeIcon(iconName, cur.icon)
            val colorStr = store.get(SettingsKeys.padColor(i), colorToString(cur.color))

            // A malformed stored string gives null here, and the pad keeps its current colour.
            val color = stringToColor(colorStr) ?: cur.color

            val ch = store.getInt(SettingsKeys.padChannel(i), cur.midiChannel)
            val msb = store.getInt(SettingsKeys.padMsb(i), cur.msb)
            val lsb = store.getInt(SettingsKeys.padLsb(i), cur.lsb)
            val pc = store.getInt(SettingsKeys.padPc(i), cur.pc)

            // Stored integers are clamped to MIDI ranges before use: 0..127 for bank and program,
            // and 1..16 for channel.
            padConfigs[i] = cur.copy(
                name = name,
                icon = parsedIcon,
                color = color,
                msb = msb.coerceIn(0, 127),
                lsb = lsb.coerceIn(0, 127),
                pc = pc.coerceIn(0, 127),
                midiChannel = ch.coerceIn(1, 16)
            )
        }

        setStatus("Loaded saved settings.")
    }

    // --- Settings save helpers ---
    private fun saveSelectedPad(padIndex: Int?) {
        viewModelScope.launch {
            store.saveInt(SettingsKeys.SELECTED_PAD, padIndex ?: -1)
        }
    }

    private fun saveMasterHue(hueDeg: Float) {
        viewModelScope.launch {
            // The caller has already wrapped the hue, and toInt truncates, so 357.5 is stored as
            // 357.
            val wrapped = hueDeg % 360f
            store.saveInt(SettingsKeys.MASTER_HUE, wrapped.toInt())
        }
    }

    private fun savePadAll(i: Int) {
        if (i !in 0..7) return
        // The pad is read before the coroutine starts, so the writes use the values from this call
        // even if padConfigs changes afterwards.
        val p = padConfigs[i]
        viewModelScope.launch {
            store.save(SettingsKeys.padName(i), p.name)
            store.save(SettingsKeys.padIcon(i), p.icon.name)
            store.save(SettingsKeys.padColor(i), colorToString(p.color))
            store.saveInt(SettingsKeys.padChannel(i), p.midiChannel)
            store.saveInt(SettingsKeys.padMsb(i), p.msb)
            store.saveInt(SettingsKeys.padLsb(i), p.lsb)
            store.saveInt(SettingsKeys.padPc(i), p.pc)
        }
    }

    /**
     * A stored name that matches no Screen.Icon constant falls back instead of throwing.
     */
    private fun safeIcon(name: String, fallback: Screen.Icon): Screen.Icon =
        runCatching { Screen.Icon.valueOf(name) }.getOrElse { fallback }

    private fun colorToString(c: Color): String {
        // For example, the default orange (1, 0.5, 0) becomes "255,127,0", because 0.5 × 255 =
        // 127.5 truncates to 127.
        val r = (c.red * 255f).toInt().coerceIn(0, 255)
        val g = (c.green * 255f).toInt().coerceIn(0, 255)
        val b = (c.blue * 255f).toInt().coerceIn(0, 255)
        return "$r,$g,$b"
    }

    /**
     * This reverses colorToString: "255,127,0" gives about (1.0, 0.498, 0). The alpha is always 1,
     * and any count of parts other than three, or any non-integer part, returns null.
     */
    private fun stringToColor(s: String): Color? {
        val parts = s.split(",")
        if (parts.size != 3) return null
        val r = parts[0].trim().toIntOrNull() ?: return null
        val g = parts[1].trim().toIntOrNull() ?: return null
        val b = parts[2].trim().toIntOrNull() ?: return null
        return Color(r / 255f, g / 255f, b / 255f, 1f)
    }

    /**
     * Fully disconnect/close first, then connect, then refresh UI
     */
    private suspend fun connectFresh(firstStatusMessage: String) {
        // The lock keeps init and reconnect from running their disconnect/connect sequences at the
        // same time.
        connectMutex.withLock {
            _isBusy.value = true
            try {
                setStatus(firstStatusMessage)

                // Fully close BEFORE reopening
                controller.disconnect()
                // Clearing this makes the input callbacks get registered again on the new
                // connection.
                inputStarted = false
                _isConnected.value = false

                // Small settle delay
                delay(120)

                // Progress messages from autoConnect are forwarded into the status flow.
                val ok = controller.autoConnect(onStatus = { setStatus(it) })
                _isConnected.value = ok
                if (!ok) {
                    setStatus("Connect failed.")
                    // Returning here still runs the finally block and releases the lock; no LEDs,
                    // screen or input callbacks are set up.
                    return
                }

                // Paint master now
                controller.setAllLedsColor(_masterColor.value)

                // Refresh screen
                val sel = _selectedPad.value
                // The device screen is restored to match the restored selection.
                if (sel == null) showStartupScreen() else showSelectedPatchScreen(sel)

                // Register MIDI input callbacks
                if (!inputStarted) {
                    inputStarted = true
                    // The channel argument of both callbacks and the note callback's third
                    // argument are discarded; only the controller number, the value and the note
                    // number are used.
                    controller.startMidiInput(
                        onLogLine = { setStatus(it) },
                        onCc = { _, cc, value -> onCcMessage(cc, value) },
                        onNoteOn = { _, note, _ -> onNoteOn(note) }
                    )
                }

                setStatus("Connected.")
            } finally {
                _isBusy.value = false
            }
        }
    }

    // --- MIDI events ---
    private fun onCcMessage(cc: Int, value: Int) {
        if (cc != encoderCc) return

        // The encoder sends relative values: 65 gives one tick up and 63 gives one tick down. Any
        // other value, including 64, is ignored. The mask keeps the low 7 bits.
        val step = when (value and 0x7F) {
            65 -> +1
            63 -> -1
            else -> return
        }

        // The % can give a negative result, so it is shifted back into range: hue 0 with step -1
        // gives -5, which becomes 355.
        hueDeg = (hueDeg + step * hueStepDegreesPerTick) % 360f
        if (hueDeg < 0f) hueDeg += 360f

        val newColor = ColorUtils.hsvToRgb(hueDeg, 1f, 1f)
        _masterColor.value = newColor

        // Persist instantly
        saveMasterHue(hueDeg)

        // Coalesce LED paints (fast turn spam)
        encoderPaintJob?.cancel()
        // Each tick cancels the previous job, so during a fast turn only the colour from the last
        // tick is painted, once 25 ms pass with no new tick.
        encoderPaintJob = viewModelScope.launch {
            delay(25) // small debounce
            controller.setAllLedsColor(newColor)
        }
    }

    private fun onNoteOn(note: Int) {
        // Notes that PadMapping does not map to a pad are ignored.
        val padIndex = PadMapping.padIndexFromNote(note) ?: return
        activatePad(padIndex)
    }

    private fun activatePad(padIndex: Int) {
        // While disconnected, pad presses leave the selection and the saved value unchanged.
        if (!_isConnected.value) return
        if (padIndex !in 0..7) return

        _selectedPad.value = padIndex
        saveSelectedPad(padIndex)

        val master = _masterColor.value
        val patch = padConfigs[padIndex]

        // All LEDs get the master colour first, and then the pad's own LED is overwritten; in the
        // reverse order, the pad colour would be painted over.
        controller.setAllLedsColor(master)
        PadMapping.ledIdForPadIndex(padIndex)?.let { ledId ->
            controller.setOneLedColor(ledId, patch.color)
        }

        showSelectedPatchScreen(padIndex)

        // Converts channel 1..16 to 0..15. Bank select MSB (CC 0) and LSB (CC 32) are sent before
        // the program change, so the program is chosen from the new bank.
        val ch0 = (patch.midiChannel.coerceIn(1, 16) - 1)
        controller.sendControlChange(ch0, 0, patch.msb)
        controller.sendControlChange(ch0, 32, patch.lsb)
        controller.sendProgramChange(ch0, patch.pc)

        setStatus("Selected: ${patch.name}")
    }

    // --- Editor updates ---
    fun updatePadName(i: Int, name: String) {
        if (i !in 0..7) return
        // Edits are applied and saved even while disconnected; the device is only redrawn when the
        // edited pad is the selected one.
        padConfigs[i] = padConfigs[i].copy(name = name)
        savePadAll(i)

        val sel = _selectedPad.value
        if (sel != null && sel == i) showSelectedPatchScreen(i)
    }

    fun updatePadIcon(i: Int, icon: Screen.Icon) {
        if (i !in 0..7) return
        padConfigs[i] = padConfigs[i].copy(icon = icon)
        savePadAll(i)

        val sel = _selectedPad.value
        if (sel != null && sel == i) showSelectedPatchScreen(i)
    }

    /**
     * Only the pad's LED is repainted, because the selected-patch screen shows the name, icon and
     * numbers but not the colour.
     */
    fun updatePadColor(i: Int, color: Color) {
        if (i !in 0..7) return
        padConfigs[i] = padConfigs[i].copy(color = color)
        savePadAll(i)

        val sel = _selectedPad.value
        if (sel != null && sel == i) {
            PadMapping.ledIdForPadIndex(i)?.let { ledId ->
                controller.setOneLedColor(ledId, color)
            }
        }
    }

    fun updatePadBankPc(i: Int, msb: Int, lsb: Int, pc: Int) {
        if (i !in 0..7) return
        // Values are clamped to 0..127, so, for example, 200 is stored as 127.
        padConfigs[i] = padConfigs[i].copy(
            msb = msb.coerceIn(0, 127),
            lsb = lsb.coerceIn(0, 127),
            pc = pc.coerceIn(0, 127)
        )
        savePadAll(i)

        val sel = _selectedPad.value
        if (sel != null && sel == i) showSelectedPatchScreen(i)
    }

    fun updatePadChannel(i: Int, channel1to16: Int) {
        if (i !in 0..7) return
        // The channel is clamped, so 0 becomes 1 and 20 becomes 16.
        padConfigs[i] = padConfigs[i].copy(midiChannel = channel1to16.coerceIn(1, 16))
        savePadAll(i)

        val sel = _selectedPad.value
        if (sel != null && sel == i) showSelectedPatchScreen(i)
    }

    // --- Screen helpers ---
    private fun showStartupScreen() {
        // The footer is cleared because the startup screen has no patch numbers to show.
        controller.clearFooter()
        controller.setScreen(
            Screen.Content(
                Screen.Type.TI2L,
                "Xhul Laboratory",
                "",
                Screen.Icon.Logo,
                false
            )
        )
    }

    private fun showSelectedPatchScreen(padIndex: Int) {
        val p = padConfigs[padIndex]
        controller.setScreen(
            Screen.Content(
                Screen.Type.TI2L,
                p.name,
                "",
                p.icon,
                false
            )
        )
        // For the default first pad, this shows CH1, MSB0, LSB0 and PC0.
        controller.setFooterText(
            b1 = "CH${p.midiChannel}",
            b2 = "MSB${p.msb}",
            b3 = "LSB${p.lsb}",
            b4 = "PC${p.pc}"
        )
    }

    private fun setStatus(s: String) {
        // Called from the MIDI callbacks as well as from coroutines, and it just replaces the
        // flow's single value.
        _latestStatus.value = s
    }
}
