/*
 * Maps the eight pad note numbers, 36 to 43, to pad indexes 0 to 7, and each index to that pad's
 * LED id. Both lookups return null for values outside those ranges.
 */
package com.example.xhulkeylab.midi

object PadMapping {

    // Pad note numbers
    private val PAD_NOTES = intArrayOf(36, 37, 38, 39, 40, 41, 42, 43)

    // LED ids of the 8 pads
    private val PAD_LED_IDS = byteArrayOf(28, 29, 30, 31, 32, 33, 34, 35)

    fun padIndexFromNote(note: Int): Int? {
        // indexOf gives -1 for notes that are not pads, such as 44, and that is turned into null.
        val idx = PAD_NOTES.indexOf(note)
        if (idx < 0) return null
        return idx
    }

    fun ledIdForPadIndex(padIndex: Int): Byte? =
        if (padIndex in 0..7) PAD_LED_IDS[padIndex] else null
}
