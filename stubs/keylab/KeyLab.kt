// Stand-in for the KeyLab keyboard controller, a device, so that the app's own MIDI code runs under Robolectric.
// It is not the keyboard: it registers as the "midi" system service and lists one KeyLab, which opens as the
// framework's real MidiManager and MidiDevice; the two port classes are shadowed below, since the real ones move
// bytes through socket file descriptors that a JVM cannot make. What the app sends is decoded into state a reader
// can see; pads and the encoder are played toward the app on a thread of the stand-in's own.
package keylab

import android.content.Context
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

class KeyLab private constructor(var plugged: Boolean) {
    var dawConnected = false
    /** LED id to its r, g, b (0..127). */
    val leds = HashMap<Int, List<Int>>()
    var screenLine1 = ""
    var screenLine2 = ""
    var screenIcon = -1
    var footer = listOf<String>()
    /** Control and Program Change messages, in the order received, as status and data bytes. */
    val channelMessages = ArrayList<List<Int>>()
    var inputClosed = false
    var outputClosed = false
    var deviceClosed = false
    @Volatile var receiver: MidiReceiver? = null

    /** The app's MIDI thread, once it has opened the input port. */
    var ioLooper: Looper? = null
    private val wire = Executors.newSingleThreadExecutor()

    class Server(val keyLab: KeyLab) : IMidiDeviceServer.Default() {
        override fun openInputPort(token: IBinder, portNumber: Int): FileDescriptor {
            keyLab.ioLooper = Looper.myLooper()
            return FileDescriptor()
        }
        override fun openOutputPort(token: IBinder, portNumber: Int) = FileDescriptor()
    }

    private val server = Server(this)
    private val deviceToken = Binder()
    private val info = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, arrayOf("in"), arrayOf("out"),
        Bundle().apply {
            putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Arturia")
            putString(MidiDeviceInfo.PROPERTY_PRODUCT, "KeyLab")
            putString(MidiDeviceInfo.PROPERTY_NAME, "Arturia KeyLab")
        }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)

    /** Plays bytes from the keyboard toward the receiver the app connected, on the stand-in's thread. */
    fun play(vararg bytes: Int) {
        wire.submit { receiver?.send(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size) }.get()
    }
    fun pressPad(note: Int) = play(0x90, note, 100)
    fun turnEncoder(up: Boolean) = play(0xB0, 116, if (up) 65 else 63)

    /** Waits until the app's MIDI thread has sent everything queued so far. */
    fun sync() {
        val done = CountDownLatch(1)
        if (ioLooper?.let { Handler(it).post { done.countDown() } } == true) done.await(5, TimeUnit.SECONDS)
    }

    /** Decodes a byte stream from the app: Arturia SysEx and channel messages. */
    fun receive(bytes: ByteArray) {
        val b = bytes.map { it.toInt() and 0xFF }
        var i = 0
        while (i < b.size) {
            val status = b[i]
            val length = when (status) {
                0xF0 -> b.subList(i, b.size).indexOf(0xF7) + 1
                in 0xC0..0xDF -> 2
                in 0x80..0xEF -> 3
                else -> 1
            }
            val message = b.subList(i, i + length)
            if (status == 0xF0 && message.take(6) == listOf(0xF0, 0x00, 0x20, 0x6B, 0x7F, 0x42)) sysex(message.subList(6, length - 1))
            else if (status in 0x80..0xEF) channelMessages.add(message.toList())
            i += length
        }
    }

    private fun sysex(body: List<Int>) {
        val head = body.take(4)
        when {
            head == listOf(0x02, 0x00, 0x10, 0x77) -> dawConnected = true
            head == listOf(0x02, 0x00, 0x10, 0x6B) -> leds[body[4]] = body.subList(5, 8).toList()
            head == listOf(0x04, 0x01, 0x60, 0x03) -> {
                // four labels, each: button byte, ASCII, NUL
                var p = 4
                footer = List(4) { text(body, p + 1).also { p += it.length + 2 } }
            }
            head.take(3) == listOf(0x04, 0x01, 0x60) -> {
                // type, 01 line1 NUL, 02 line2 NUL, 03 icon 00 transient
                screenLine1 = text(body, 5)
                screenLine2 = text(body, 5 + screenLine1.length + 2)
                screenIcon = body[5 + screenLine1.length + screenLine2.length + 4]
            }
        }
    }

    private fun text(body: List<Int>, from: Int) = body.drop(from).takeWhile { it != 0 }.map { it.toChar() }.joinToString("")

    companion object {
        private var current: KeyLab? = null

        // One "midi" service for the sandbox, which serves the keyboard plugged in last: an Application keeps the
        // MidiManager it made first.
        private val manager = object : IMidiManager.Default() {
            override fun getDevices() = current?.takeIf { it.plugged }?.let { arrayOf(it.info) } ?: arrayOf()
            override fun openDevice(token: IBinder, device: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) =
                callback.onDeviceOpened(current!!.server, current!!.deviceToken)
            override fun closeDevice(clientToken: IBinder, deviceToken: IBinder) {
                if (deviceToken === current?.deviceToken) current!!.deviceClosed = true
            }
        }

        /** Plugs a new stand-in in as the "midi" service; call it before the app's MidiDeviceController is made. */
        fun install(plugged: Boolean = true) = KeyLab(plugged).also {
            current = it
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, manager)
        }
    }
}

@Implements(MidiInputPort::class)
class ShadowMidiInputPort {
    private lateinit var keyLab: KeyLab
    private var closed = false

    @Implementation
    fun __constructor__(server: IMidiDeviceServer, token: IBinder, fd: FileDescriptor, portNumber: Int) {
        keyLab = (server as KeyLab.Server).keyLab
    }

    @Implementation
    fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) =
        if (closed) throw IOException("MidiInputPort is closed") else keyLab.receive(msg.copyOfRange(offset, offset + count))

    @Implementation
    fun close() { closed = true; keyLab.inputClosed = true }
}

@Implements(MidiOutputPort::class)
class ShadowMidiOutputPort {
    private lateinit var keyLab: KeyLab

    @Implementation
    fun __constructor__(server: IMidiDeviceServer, token: IBinder, fd: FileDescriptor, portNumber: Int) {
        keyLab = (server as KeyLab.Server).keyLab
    }

    @Implementation
    fun onConnect(receiver: MidiReceiver) { keyLab.receiver = receiver }

    @Implementation
    fun onDisconnect(receiver: MidiReceiver) { keyLab.receiver = null }

    @Implementation
    fun close() { keyLab.outputClosed = true }
}
