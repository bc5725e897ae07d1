/*
 * Finds and opens the first MIDI device whose properties mention arturia or keylab, then sends it
 * LED, screen, footer and channel messages and parses incoming CC and Note On. All outgoing sends
 * are posted to one HandlerThread, so they leave in the order they were requested, off the
 * caller's thread. The device and port fields are set in the openDevice callback and cleared by
 * disconnect. While inputPort is null, every send method returns without doing anything, so
 * autoConnect must succeed first. shutdown ends the thread, so this instance cannot be used for
 * sending afterwards.
 */
package com.example.xhulkeylab.midi

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.HandlerThread
import androidx.compose.ui.graphics.Color
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MidiDeviceController(ctx: Context) {

    private val appCtx = ctx.applicationContext
    /**
     * The safe cast gives null when the MIDI service is absent; autoConnect reports that case and
     * returns false.
     */
    private val midiManager = appCtx.getSystemService(Context.MIDI_SERVICE) as? MidiManager

    /**
     * A single looper runs the posted jobs one at a time, in post order.
     */
    private val ioThread = HandlerThread("midi-io").apply { start() }
    private val ioHandler = Handler(ioThread.looper)

    private var device: MidiDevice? = null
    private var inputPort: MidiInputPort? = null   // the app sends to KeyLab via this
    private var outputPort: MidiOutputPort? = null // KeyLab sends back via this

    /**
     * Prevents startMidiInput from attaching a second receiver to the same output port. disconnect
     * resets it.
     */
    private var receiverConnected = false

    /** Scan devices and connect by name/manufacturer matching "arturia"/"keylab". */
    fun autoConnect(onStatus: (String) -> Unit): Boolean {
        // Closes any earlier connection and drops its queued jobs before a new device is chosen.
        disconnect()
        val mm = midiManager ?: run { onStatus("No MIDI service on this device."); return false }

        // Null properties join as the text "null", which never matches. A manufacturer of
        // "Arturia" alone is enough to select a device.
        val info = mm.devices.firstOrNull { d ->
            val p = d.properties
            val key = listOf(
                p.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER),
                p.getString(MidiDeviceInfo.PROPERTY_PRODUCT),
                p.getString(MidiDeviceInfo.PROPERTY_NAME)
            ).joinToString(" ").lowercase()
            key.contains("arturia") || key.contains("keylab")
        } ?: run { onStatus("KeyLab not found."); return false }

        // openDevice answers asynchronously on ioHandler, and the latch turns that into a blocking
        // call of up to 2.5 s. If this runs on the midi-io thread itself, the callback cannot run
        // until the wait times out.
        val latch = CountDownLatch(1)
        var openedOk = false

        mm.openDevice(info, { opened ->
            synchronized(latch) {
                if (opened != null) {
                    device = opened
                    inputPort = opened.openInputPort(0)
                    outputPort = opened.openOutputPort(0)
                    openedOk = (inputPort != null)
                    if (openedOk) {
                        // This is posted rather than sent directly, so the DAW connect packet is
                        // queued on the same thread ahead of any later LED or screen jobs.
                        ioHandler.post { inputPort?.let { ArturiaSysex.sendDawConnect(it) } }
                        onStatus("Connected.")
                    } else onStatus("Opened device but input port is null.")
                } else openedOk = false
                latch.countDown()
            }
        }, ioHandler)

        // Re-sets the interrupt flag. On a timeout or interrupt, openedOk is returned as it
        // stands, which is false unless the callback already ran.
        try { latch.await(2500, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        return openedOk
    }

    /**
     * Each setAllLedsColor call or disconnect increments this. A running "all" job stops once the
     * value no longer matches its own.
     */
    @Volatile private var allPaintGen = 0   // invalidates older “all” payloads


    fun setAllLedsColor(color: Color) {
        val port = inputPort ?: return
        // Color components run from 0 to 1 and are scaled to 7 bits. For example, 1.0 gives 127
        // and 0.5 gives 63, because 63.5 is truncated.
        val r = (color.red * 127f).toInt().coerceIn(0, 127).toByte()
        val g = (color.green * 127f).toInt().coerceIn(0, 127).toByte()
        val b = (color.blue * 127f).toInt().coerceIn(0, 127).toByte()
        // bump generation so older queued "all" aborts immediately
        allPaintGen++
        val myGen = allPaintGen
        // The generation is checked before every LED, so a newer call stops this loop partway
        // through instead of letting it finish with stale colors.
        ioHandler.post {
            // if another "all" job started, bail out
            if (myGen != allPaintGen) return@post
            for (id in LedTargets.ALL_IDS) {
                if (myGen != allPaintGen) return@post
                ArturiaSysex.sendSetRgb(port, id, r, g, b)
            }
        }
    }


    fun setOneLedColor(buttonId: Byte, color: Color) {
        val port = inputPort ?: return
        val r = (color.red   * 127f).toInt().coerceIn(0, 127).toByte()
        val g = (color.green * 127f).toInt().coerceIn(0, 127).toByte()
        val b = (color.blue  * 127f).toInt().coerceIn(0, 127).toByte()

        // This job runs after any queued or running "all" job, so the single LED keeps this color.
        ioHandler.post { ArturiaSysex.sendSetRgb(port, buttonId, r, g, b) }
    }

    fun setScreen(content: Screen.Content) {
        val port = inputPort ?: return

        // Posting keeps screen writes in order with LED and footer jobs.
        ioHandler.post { ArturiaSysex.sendScreen(port, content) }
    }

    fun setFooterText(
        b1: String,
        b2: String,
        b3: String,
        b4: String
    ) {
        val port = inputPort ?: return

        ioHandler.post { ArturiaSysex.sendFooterText(port,b1,b2,b3,b4) }
    }

    fun clearFooter() {
        // Empty labels still send one segment per button, made of its header byte and a NUL.
        setFooterText("","","","")
    }

    /** Generic Control Change; channel is 0-based (0..15). */
    fun sendControlChange(channel0: Int, cc: Int, value: Int) {
        // The channel is clamped to 0..15 and ORed into the status. For example, channel 9 gives
        // 0xB9 and channel 20 gives 0xBF.
        val st = 0xB0 or (channel0.coerceIn(0,15))
        val d1 = cc.coerceIn(0,127)
        val d2 = value.coerceIn(0,127)
        sendBytes(byteArrayOf(st.toByte(), d1.toByte(), d2.toByte()))
    }

    /** Program Change, same channel convention. */
    fun sendProgramChange(channel0: Int, program: Int) {
        // Program Change has one data byte, so the message is 2 bytes long.
        val st = 0xC0 or (channel0.coerceIn(0,15))
        val d1 = program.coerceIn(0,127)
        sendBytes(byteArrayOf(st.toByte(), d1.toByte()))
    }

    fun sendBytes(bytes: ByteArray) {
        val port = inputPort ?: return
        // The array is read only when the job runs, so changes the caller makes to it before then
        // are what gets sent.
        ioHandler.post { port.send(bytes, 0, bytes.size, 0L) }
    }

    fun startMidiInput(
        onLogLine: (String) -> Unit,
        onCc: (Int, Int, Int) -> Unit,          // ch0(0..15), cc(0..127), val(0..127)
        onNoteOn: (Int, Int, Int) -> Unit       // ch0(0..15), note(0..127), vel(1..127)
    ) {
        val port = outputPort ?: run {
            onLogLine("MIDI IN: outputPort is null (can't listen).")
            return
        }
        // Repeated calls do nothing until disconnect clears the flag.
        if (receiverConnected) return
        receiverConnected = true

        port.connect(object : MidiReceiver() {
            override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
                var i = offset
                val last = offset + count

                while (i < last) {
                    val b = data[i].toInt() and 0xFF

                    // skip realtime
                    if (b >= 0xF8) { i++; continue }

                    // A data byte with no status byte in front yields a status of 0x00..0x70. It
                    // falls into the else branch and is skipped one byte at a time.
                    val status = b and 0xF0
                    val ch0 = (b and 0x0F)

                    when (status) {
                        0xB0 -> { // CC
                            // When the packet ends before both data bytes arrive, the rest of the
                            // packet is dropped. For example, with offset 0 and count 2, 0 + 2 >=
                            // 2 returns.
                            if (i + 2 >= last) return
                            val cc = data[i + 1].toInt() and 0x7F
                            val v  = data[i + 2].toInt() and 0x7F
                            onCc(ch0, cc, v)
                        }
                        0x90 -> { // Note On (may be vel=0)
                            if (i + 2 >= last) return
                            val note = data[i + 1].toInt() and 0x7F
                            val vel  = data[i + 2].toInt() and 0x7F
                            // A Note On with velocity 0 acts as a note-off and is not reported.
                            if (vel > 0) onNoteOn(ch0, note, vel)
                        }
                        else -> {
                            // skip other 3-byte channel messages whole, anything else byte by byte
                            i += when (status) {
                                // Note Off, Poly Aftertouch and Pitch Bend are skipped as 3-byte
                                // messages. Two-byte channel messages and system bytes advance by
                                // only one, so their data bytes are then stepped over
                                // individually.
                                0x80, 0x90, 0xA0, 0xB0, 0xE0 -> 3
                                else -> 1
                            }
                            continue
                        }
                    }
                    // Moves past the 3-byte CC or Note On just handled.
                    i += 3
                }
            }

        })
    }

    fun disconnect() {
        // Queued jobs would send on the ports closed below
        ioHandler.removeCallbacksAndMessages(null)
        // Each close is wrapped separately, so a failure on one port does not stop the others from
        // closing or the fields from being cleared.
        runCatching { outputPort?.close() }
        runCatching { inputPort?.close() }
        runCatching { device?.close() }
        receiverConnected=false
        outputPort = null; inputPort = null; device = null
        // Stops a running "all" LED job at its next check, because removing callbacks only
        // discards jobs that have not started yet.
        allPaintGen++
    }

    fun shutdown() {
        disconnect()
        // Once the looper has quit, later posts are not run, so sends after shutdown do nothing.
        ioThread.quitSafely()
    }
}
