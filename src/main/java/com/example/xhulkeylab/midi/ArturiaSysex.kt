/*
 * Builds manufacturer SysEx messages that switch the device into DAW mode, set one button's RGB
 * LED, and write the two screen text lines or the four footer button labels. Every public method
 * assembles only the body bytes. The private send then adds the fixed six-byte header and the
 * closing F7, and writes the result to the given port in one call. Text goes out as ASCII capped
 * at a fixed length and ends with a NUL byte.
 */
package com.example.xhulkeylab.midi

import android.media.midi.MidiInputPort

object ArturiaSysex {

    private val ASCII = Charsets.US_ASCII

    // Arturia header: F0 00 20 6B 7F 42 <body> F7
    private fun send(port: MidiInputPort, body: ByteArray) {
        val header = byteArrayOf(
            0xF0.toByte(),
            0x00,
            0x20,
            0x6B,
            0x7F,
            0x42
        )

        // The extra 7 bytes are the 6 header bytes plus the final F7. For the 5-byte DAW body,
        // that gives a 12-byte array with F7 at index 11.
        val out = ByteArray(body.size + 7)
        System.arraycopy(header, 0, out, 0, 6)
        System.arraycopy(body, 0, out, 6, body.size)
        out[out.lastIndex] = 0xF7.toByte()
        // The whole message goes out in one send with timestamp 0, which asks for immediate
        // delivery rather than scheduling.
        port.send(out, 0, out.size, 0L)
    }

    // DAW mode start packet
    fun sendDawConnect(port: MidiInputPort) {
        val body = byteArrayOf(0x02, 0x00, 0x10, 0x77, 0x00)
        send(port, body)
    }

    // Set RGB LED: body = 02 00 10 6B <id> r g b
    fun sendSetRgb(port: MidiInputPort, buttonId: Byte, r: Byte, g: Byte, b: Byte) {
        val body = byteArrayOf(
            0x02,
            0x00,
            0x10,
            0x6B,
            buttonId,
            r, g, b
        )
        send(port, body)
    }

    // ----------------------------
    // Screen SysEx
    // ----------------------------

    fun sendScreen(port: MidiInputPort, c: Screen.Content) {
        // Every Screen.Type code is below 0x80, so the cast keeps a valid SysEx data byte.
        val typeByte = c.type.code.toByte()

        // Each line is capped at 18 characters, so it takes at most 19 bytes including its NUL.
        val line1Bytes = asciiZ(c.line1, maxLen = 18)
        val line2Bytes = asciiZ(c.line2, maxLen = 18)

        // Build body:
        // 04 01 60 [type] 01 <line1 ascii\0> 02 <line2 ascii\0> 03 <icon> 00 <transient>
        val inner = ArrayList<Byte>(line1Bytes.size + line2Bytes.size + 10)
        inner.add(0x04)
        inner.add(0x01)
        inner.add(0x60)
        inner.add(typeByte)

        // Delimiter 0x01 before line1
        inner.add(0x01)

        // line1
        inner.addAll(line1Bytes.toList())

        // Delimiter 0x02 before line2
        inner.add(0x02)

        // line2
        inner.addAll(line2Bytes.toList())

        // icon delimiter + icon id + 00 separator
        inner.add(0x03)
        // SysEx data bytes must have the high bit clear, so the mask keeps any icon code within
        // 0..0x7F. The shown Icon codes already are.
        inner.add((c.icon.code and 0x7F).toByte())
        inner.add(0x00)

        // transient flag (00/01)
        inner.add((if (c.transient) 0x01 else 0x00).toByte())

        send(port, inner.toByteArray())
    }

    /**
     * Each label becomes its own segment: a header byte carrying the button number, up to 7 ASCII
     * bytes, then a NUL. The four segments are concatenated after the 04 01 60 03 prefix.
     */
    fun sendFooterText(
        port: MidiInputPort,
        b1: String,
        b2: String,
        b3: String,
        b4: String
    ) {
        val body = ArrayList<Byte>()
        body.add(0x04)
        body.add(0x01)
        body.add(0x60)
        body.add(0x03)
        body.addAll(fourButtonPayload(1, b1))
        body.addAll(fourButtonPayload(2, b2))
        body.addAll(fourButtonPayload(3, b3))
        body.addAll(fourButtonPayload(4, b4))
        send(port, body.toByteArray())
    }

    // ---- helpers ----
    private fun fourButtonPayload(buttonNum: Int, text: String): List<Byte> {
        val buttonId = (buttonNum and 0x0F)
        // Puts the button number in the high nibble and 1 in the low nibble. For button 3 this
        // gives 0x31.
        val h = (buttonId shl 4) or 1
        // The label is cut to 7 characters, so "Record Arm" is sent as "Record ", with the
        // trailing space.
        val body = text.take(7).toByteArray(ASCII)
        val out = ArrayList<Byte>(body.size + 3)
        out.add(h.toByte())
        for (b in body) out.add(b)
        out.add(0x00)
        return out
    }

    private fun asciiZ(s: String, maxLen: Int): ByteArray {
        // US_ASCII encodes one byte per character and replaces characters outside ASCII with '?',
        // so the result never exceeds maxLen bytes.
        val bytes = s.take(maxLen).toByteArray(ASCII)
        // NUL-terminated string: bytes + 0x00
        return ByteArray(bytes.size + 1).also { out ->
            System.arraycopy(bytes, 0, out, 0, bytes.size)
            out[out.lastIndex] = 0x00
        }
    }
}
