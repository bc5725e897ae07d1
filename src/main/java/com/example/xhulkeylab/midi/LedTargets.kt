package com.example.xhulkeylab.midi

/** The LED ids that "all LEDs" paints: every pad LED, in pad order. */
object LedTargets {
    val ALL_IDS: List<Byte> = (0..7).mapNotNull(PadMapping::ledIdForPadIndex)
}
