package com.example.xhulkeylab

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.example.xhulkeylab.midi.Screen
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** LED bytes as the controller sends them for [c], and every pad LED in [c]. */
fun led(c: Color) = listOf(c.red, c.green, c.blue).map { (it * 127f).toInt() }
/**
 * Maps each of the eight pad LED ids the tests expect, 28 to 35, to the same bytes. led truncates
 * after scaling by 127, so 1f gives 127 and 0f gives 0.
 */
fun allLeds(c: Color) = (28..35).associateWith { led(c) }

/** One test for each job of the app, from its start, with the keyboard stand-in. */
class JobsTest : AppTest() {
    @Test
    fun startShowsTheScreenAndConnects() {
        val app = launch()
        assertEquals("Connected.", app.vm.latestStatus.value)
        val texts = app.nodes().flatMap(app::texts)
        assertTrue(texts.containsAll(listOf("Xhul Laboratory", "Connected.", "Reconnect", "Patch 1", "Patch 8", "Bass")))
        with(app.keyLab) {
            assertTrue(dawConnected)
            // Color(1f, 0.5f, 0f) is hue 30 at full saturation and value, as RulesTest checks. It
            // is the master colour with cleared settings, and every pad LED shows it while no pad
            // is selected.
            assertEquals(allLeds(Color(1f, 0.5f, 0f)), leds)
            assertEquals(listOf("Xhul Laboratory", "", Screen.Icon.Logo.code), listOf(screenLine1, screenLine2, screenIcon))
            // No pad is selected yet, so all four footer labels are empty.
            assertEquals(listOf("", "", "", ""), footer)
            // A receiver is present only once the app has connected one to the output port, the
            // path that play and pressPad send through.
            assertNotNull(receiver)
        }
    }

    @Test
    fun reconnectConnectsAfreshWhileTheButtonIsDisabled() {
        val app = launch()
        // Selecting pad 0 first makes the later updatePadName(0, ...) an edit the keyboard screen
        // has to follow.
        app.press(36)
        // Cleared so that a true value after the reconnect shows the DAW-mode SysEx was sent
        // again.
        app.keyLab.dawConnected = false
        // A screen job still queued on the app's MIDI thread when the reconnect closes the ports
        val held = CountDownLatch(1)
        // Blocking the MIDI thread keeps the job posted by updatePadName queued behind this one
        // until after the Reconnect click.
        Handler(app.keyLab.ioLooper!!).post { held.await() }
        app.vm.updatePadName(0, "Held")
        app.click(app.node("Reconnect"))
        held.countDown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Twenty ms of main-looper time later the reconnect is still under way: the button reads
        // "…" with Disabled semantics, and the input port, output port and device are all closed.
        assertTrue(SemanticsProperties.Disabled in app.node("…").config)
        assertTrue(app.keyLab.inputClosed && app.keyLab.outputClosed && app.keyLab.deviceClosed)
        // The held screen job must not stop the reconnect from finishing; afterwards DAW mode is
        // on again and the button is enabled.
        app.settle { app.vm.latestStatus.value == "Connected." }
        assertTrue(app.keyLab.dawConnected)
        assertFalse(SemanticsProperties.Disabled in app.node("Reconnect").config)
    }

    @Test
    fun encoderMovesTheMasterHue() {
        val app = launch()
        // Default hue 30 plus one step of 5 gives 35, expected in the stored value, the view model
        // and every pad LED.
        app.keyLab.turnEncoder(up = true)
        app.settle { app.stored(SettingsKeys.MASTER_HUE) == 35 }
        assertEquals(35, app.stored(SettingsKeys.MASTER_HUE))
        assertEquals(ColorUtils.hsvToRgb(35f, 1f, 1f), app.vm.masterColor.value)
        assertEquals(allLeds(ColorUtils.hsvToRgb(35f, 1f, 1f)), app.keyLab.leds)
    }

    @Test
    fun padPressSelectsItsPatch() {
        val app = launch()
        app.press(36)
        app.settle { app.stored(SettingsKeys.SELECTED_PAD) == 0 }
        assertEquals("Selected: Patch 1", app.vm.latestStatus.value)
        assertEquals(0, app.stored(SettingsKeys.SELECTED_PAD))
        val pad = led(app.vm.padConfigs[0].color)
        with(app.keyLab) {
            assertEquals(allLeds(app.vm.masterColor.value) + (28 to pad), leds)
            assertEquals(listOf("Patch 1", Screen.Icon.Piano.code), listOf(screenLine1, screenIcon))
            assertEquals(listOf("CH1", "MSB0", "LSB0", "PC0"), footer)
            // Selecting sends bank select MSB (CC 0), bank select LSB (CC 32), then Program
            // Change, all on channel 1, so the low status nibble is 0.
            assertEquals(listOf(listOf(0xB0, 0, 0), listOf(0xB0, 32, 0), listOf(0xC0, 0)), channelMessages)
        }
        app.press(43)
        assertEquals("Selected: Patch 8", app.vm.latestStatus.value)
        // Note 43 is pad 7 at LED 35, and LED 28 returns to the master colour; the check expects
        // pad 7's colour to equal pad 0's.
        assertEquals(allLeds(app.vm.masterColor.value) + (35 to pad), app.keyLab.leds)
    }

    @Test
    fun nameAndIconFollowOnTheKeyboard() {
        val app = launch()
        app.press(36)
        // Field 0 of a row is the name; the icon has no field in the row, so it is set through the
        // view model.
        app.type(0, 0, "Bass Drop")
        app.vm.updatePadIcon(0, Screen.Icon.Drums)
        // Icons are stored by enum name; waiting on the icon, the last edit, also covers the name.
        app.settle { app.stored(SettingsKeys.padIcon(0)) == "Drums" }
        assertEquals("Bass Drop", app.stored(SettingsKeys.padName(0)))
        assertEquals(listOf("Bass Drop", Screen.Icon.Drums.code), listOf(app.keyLab.screenLine1, app.keyLab.screenIcon))
        assertEquals(listOf("Bass Drop", "Drums"), app.nodes().flatMap(app::texts).filter { it == "Bass Drop" || it == "Drums" })
    }

    @Test
    fun colourTapLongPressApplyAndCancel() {
        val app = launch()
        app.press(36)
        app.click(app.row(0)[5]) // the default purple is a preset: red follows it
        // Colours are stored as "r,g,b" in 0..255; pad 0 is selected, so its LED 28 follows.
        app.settle { app.stored(SettingsKeys.padColor(0)) == "255,0,0" }
        assertEquals(led(Color.Red), app.keyLab.leds[28])
        fun pickGreen(green: Float, button: String) {
            // A long press on the swatch opens the colour dialog, and its second slider is taken
            // as green.
            app.row(0)[5].config[SemanticsActions.OnLongClick].action!!()
            app.settle()
            app.dialogNodes().filter { SemanticsActions.SetProgress in it.config }[1].config[SemanticsActions.SetProgress].action!!(green)
            app.settle()
            app.click(app.dialogNode(button))
            app.settle()
        }
        pickGreen(0.5f, "Cancel")
        assertEquals(Color.Red, app.vm.padConfigs[0].color)
        // Apply with full green on red gives yellow, stored as 255,255,0.
        pickGreen(1f, "Apply")
        app.settle { app.stored(SettingsKeys.padColor(0)) == "255,255,0" }
        assertEquals(led(Color.Yellow), app.keyLab.leds[28])
    }

    @Test
    fun channelBankAndProgramFieldsAreClampedAndUsed() {
        val app = launch()
        app.press(36)
        // Channel 20 clamps to 16, MSB -5 to 0, and LSB 7 stays. PC gets a non-number first, then
        // 300, which clamps to 127.
        app.type(0, 1, "20")
        app.type(0, 2, "-5")
        app.type(0, 3, "7")
        app.type(0, 4, "x")
        app.type(0, 4, "300")
        app.settle { app.stored(SettingsKeys.padPc(0)) == 127 }
        assertEquals(listOf(16, 0, 7, 127), listOf(SettingsKeys.padChannel(0), SettingsKeys.padMsb(0), SettingsKeys.padLsb(0), SettingsKeys.padPc(0)).map { app.stored(it) })
        assertEquals(listOf("CH16", "MSB0", "LSB7", "PC127"), app.keyLab.footer)
        // Cleared so only the messages of the next press are compared.
        app.keyLab.channelMessages.clear()
        app.press(36)
        // Channel 16 puts F in the low nibble: 0xBF for both bank selects and 0xCF for Program
        // Change.
        assertEquals(listOf(listOf(0xBF, 0, 0), listOf(0xBF, 32, 7), listOf(0xCF, 127)), app.keyLab.channelMessages)
    }

    @Test
    fun settingsPersistToTheNextStart() {
        val first = launch()
        first.keyLab.turnEncoder(up = true)
        first.press(37)
        first.type(1, 0, "Keys")
        first.type(1, 1, "3")
        first.click(first.row(1)[5])
        // The second start reads only what reached DataStore, so all four values must be stored
        // before the activity is destroyed.
        first.settle {
            first.stored(SettingsKeys.padColor(1)) == "255,0,0" && first.stored(SettingsKeys.padChannel(1)) == 3 &&
                first.stored(SettingsKeys.padName(1)) == "Keys" && first.stored(SettingsKeys.MASTER_HUE) == 35
        }
        first.activity.destroy()

        val next = launch()
        assertEquals(1, next.vm.selectedPad.value)
        assertEquals(ColorUtils.hsvToRgb(35f, 1f, 1f), next.vm.masterColor.value)
        assertEquals(first.vm.padConfigs[1], next.vm.padConfigs[1])
        assertTrue("Keys" in next.nodes().flatMap(next::texts))
        // The restored pad shows on the keyboard screen and footer, yet the next check expects
        // every pad LED, the selected one's too, in the master colour.
        assertEquals(listOf("Keys", "CH3"), listOf(next.keyLab.screenLine1, next.keyLab.footer[0]))
        assertEquals(allLeds(ColorUtils.hsvToRgb(35f, 1f, 1f)), next.keyLab.leds)
    }

    @Test
    fun leavingCancelsThePendingPaintAndClosesTheDevice() {
        val app = launch()
        // The turn schedules a paint of hue 35, and destroy comes before any settle, so that paint
        // is still pending.
        app.keyLab.turnEncoder(up = true)
        app.activity.destroy()
        app.settle()
        assertTrue(app.keyLab.inputClosed && app.keyLab.outputClosed && app.keyLab.deviceClosed)
        // The LEDs keep hue 30, so the pending paint was dropped rather than sent.
        assertEquals(allLeds(Color(1f, 0.5f, 0f)), app.keyLab.leds)
    }
}
