package com.example.xhulkeylab

import com.example.xhulkeylab.midi.Screen
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, with Robolectric as its host (not a test: surefire's default includes skip it).
 * `mvn -q test-compile exec:exec` starts MainActivity with the keyboard stand-in plugged in, then prints the
 * status, the screen's lines and what the keyboard shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RunningApp()
        println("Status: ${app.vm.latestStatus.value}")
        println("Screen:")
        app.nodes().filter { app.texts(it).isNotEmpty() }
            .groupBy { (it.positionInRoot.y + it.size.height / 2).roundToInt() / 8 }
            .forEach { (_, row) -> println("  " + row.flatMap(app::texts).joinToString(" | ")) }
        with(app.keyLab) {
            println("Keyboard: DAW mode ${if (dawConnected) "on" else "off"}")
            println("  screen: \"$screenLine1\" / \"$screenLine2\", icon ${Screen.Icon.entries.firstOrNull { it.code == screenIcon }}")
            println("  footer: ${footer.joinToString(" | ") { "\"$it\"" }}")
            println("  LEDs (r g b of 127): " + leds.toSortedMap().entries.joinToString("  ") { "${it.key}=${it.value.joinToString(" ")}" })
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(AppStart::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
