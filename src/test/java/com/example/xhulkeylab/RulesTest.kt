/*
 * Pins down the edge rules that the jobs rest on. These cover connecting with no keyboard, which
 * encoder values count and how the hue wraps, and clamping and defaults for bad stored values.
 * They also cover that edits to an unselected pad stay off the keyboard, which MIDI input bytes
 * are skipped, where SysEx text is cut, and the sectors of hsvToRgb. preload writes settings
 * before launch, and one test drives MidiDeviceController without the activity.
 */
package com.example.xhulkeylab

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.xhulkeylab.midi.MidiDeviceController
import com.example.xhulkeylab.midi.Screen
import keylab.KeyLab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules and error paths the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * Full saturation and value, so only the hue varies.
     */
    private fun hue(degrees: Float) = ColorUtils.hsvToRgb(degrees, 1f, 1f)

    @Test
    fun withoutKeyboardConnectFailsAndLatePadNotesAreIgnored() {
        val app = launch(KeyLab.install(plugged = false))
        assertEquals("Connect failed.", app.vm.latestStatus.value)
        assertFalse(app.vm.isConnected.value || app.keyLab.dawConnected)
        assertFalse(SemanticsProperties.Disabled in app.node("Reconnect").config)

        app.keyLab.plugged = true
        app.click(app.node("Reconnect"))
        app.settle { app.vm.latestStatus.value == "Connected." }
        // Unplugged again, the reconnect fails, and a pad note played afterwards must neither
        // select a pad nor send bank or program messages.
        app.keyLab.plugged = false
        app.click(app.node("Reconnect"))
        app.settle { app.vm.latestStatus.value == "Connect failed." }
        app.press(36)
        assertNull(app.vm.selectedPad.value)
        assertTrue(app.keyLab.channelMessages.isEmpty())
    }

    @Test
    fun encoderTakesOnly65And63WrapsAroundAndPaintsTheLastColourOfABurst() {
        preload { it[SettingsKeys.MASTER_HUE] = 0 }
        val app = launch()
        // Controller 116 at 64 and controller 117 at 65 are both ignored; only 65 and 63 on
        // controller 116 move the hue.
        app.keyLab.play(0xB0, 116, 64)
        app.keyLab.play(0xB0, 117, 65)
        app.settle()
        assertEquals(hue(0f), app.vm.masterColor.value)
        // One step of 5 down from 0 wraps to 355.
        app.keyLab.turnEncoder(up = false)
        app.settle { app.stored(SettingsKeys.MASTER_HUE) == 355 }
        assertEquals(hue(355f), app.vm.masterColor.value)
        // 355 plus three steps wraps through 0 and 5 to 10; only the final colour is checked on
        // the LEDs.
        repeat(3) { app.keyLab.turnEncoder(up = true) }
        app.settle { app.stored(SettingsKeys.MASTER_HUE) == 10 }
        assertEquals(allLeds(hue(10f)), app.keyLab.leds)
    }

    @Test
    fun loadedValuesAreClampedAndBadOnesLoadAsDefaults() {
        preload {
            // Channel 0 rises to 1 and 17 falls to 16; MSB -1 rises to 0, and LSB 128 and PC 999
            // fall to 127.
            it[SettingsKeys.padChannel(0)] = 0
            it[SettingsKeys.padMsb(0)] = -1
            it[SettingsKeys.padLsb(0)] = 128
            it[SettingsKeys.padPc(0)] = 999
            it[SettingsKeys.padChannel(1)] = 17
            // A two-part colour, an unknown icon and pad index 8 load as the default purple (0.7,
            // 0, 1), Piano and no selection.
            it[SettingsKeys.padColor(0)] = "255,0"
            it[SettingsKeys.padIcon(0)] = "Harp"
            it[SettingsKeys.SELECTED_PAD] = 8
        }
        val app = launch()
        with(app.vm.padConfigs[0]) { assertEquals(listOf(1, 0, 127, 127), listOf(midiChannel, msb, lsb, pc)) }
        assertEquals(16, app.vm.padConfigs[1].midiChannel)
        assertEquals(Color(0.7f, 0f, 1f), app.vm.padConfigs[0].color)
        assertEquals(Screen.Icon.Piano, app.vm.padConfigs[0].icon)
        assertNull(app.vm.selectedPad.value)
        assertEquals("Xhul Laboratory", app.keyLab.screenLine1)
    }

    @Test
    fun editsToAPadThatIsNotSelectedLeaveTheKeyboardAlone() {
        val app = launch()
        app.press(36)
        fun shown() = with(app.keyLab) { listOf(leds.toMap(), screenLine1, screenIcon, footer, channelMessages.size) }
        val before = shown()
        with(app.vm) {
            updatePadName(1, "Other")
            updatePadIcon(1, Screen.Icon.Drums)
            updatePadColor(1, Color.Green)
            updatePadChannel(1, 5)
            updatePadBankPc(1, 1, 2, 3)
        }
        app.settle()
        assertEquals(before, shown())
    }

    @Test
    fun midiInputSkipsRealTimeAndOtherBytesAndIgnoresVelocityZero() {
        val app = launch()
        // Trace: clock 0xF8 and active sensing 0xFE are skipped, and note 38 at velocity 90
        // selects pad 2. Note Off 36 and pitch bend 0xE0 are ignored, and CC 116 at 65 moves the
        // hue from 30 to 35. Note 37 at velocity 0 is no press, so pad 2 stays selected.
        app.keyLab.play(0xF8, 0x90, 38, 90, 0x80, 36, 64, 0xFE, 0xB0, 116, 65, 0xE0, 0, 64, 0x90, 37, 0)
        app.settle()
        assertEquals(2, app.vm.selectedPad.value)
        assertEquals(hue(35f), app.vm.masterColor.value)
    }

    @Test
    fun sysexCutsScreenLinesAt18AndFooterLabelsAt7() {
        val keyLab = KeyLab.install()
        val controller = MidiDeviceController(RuntimeEnvironment.getApplication())
        assertTrue(controller.autoConnect {})
        // A 21-letter first line is cut to its first 18, ending at R; "line two" passes whole.
        controller.setScreen(Screen.Content(Screen.Type.TI2L, "ABCDEFGHIJKLMNOPQRSTU", "line two", Screen.Icon.None, true))
        // The 8-character label is cut to 7; "MSB127" has 6 and passes.
        controller.setFooterText("12345678", "b", "", "MSB127")
        // Waits for the MIDI thread to send both SysEx messages before shutdown closes the ports.
        keyLab.sync()
        controller.shutdown()
        assertEquals(listOf("ABCDEFGHIJKLMNOPQR", "line two", Screen.Icon.None.code), listOf(keyLab.screenLine1, keyLab.screenLine2, keyLab.screenIcon))
        assertEquals(listOf("1234567", "b", "", "MSB127"), keyLab.footer)
    }

    @Test
    fun hsvToRgbCoversEachSectorAndNegativeHues() {
        assertEquals(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta), (0..5).map { hue(it * 60f) })
        // Hue 30 lies halfway from red to yellow; -30 wraps to 330, halfway from magenta back to
        // red.
        assertEquals(listOf(Color(1f, 0.5f, 0f), Color(1f, 0f, 0.5f)), listOf(hue(30f), hue(-30f)))
    }
}
