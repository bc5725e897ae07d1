/*
 * Defines the screen layout types and icon ids with the byte codes that ArturiaSysex.sendScreen
 * writes. Content bundles the layout, two text lines, icon and transient flag that make up one
 * screen message.
 */
package com.example.xhulkeylab.midi

object Screen {

    // ----------------------------
    // Screen SysEx
    // ----------------------------

    enum class Type(val code: Int) {
        /**
         * The chosen type's code is written right after the 04 01 60 prefix of the screen body.
         */
        TI2L(0x1A),
        LI2L(0x19),
        P2L(0x17),
        B2L(0x18),
        TWO_L(0x12),
        ONE_L(0x11),
        F1L(0x10)
    }

    // Content shown on the screen
    data class Content(
        val type: Type,
        val line1: String,
        val line2: String,
        val icon: Icon,
        val transient: Boolean
    )

    enum class Icon(val code: Int) {
        /**
         * Codes are sent masked to 7 bits after the 0x03 icon delimiter.
         */
        None(0x00),
        Logo(0x01),
        Piano(0x28),
        EPiano(0x0D),
        Organ(0x1F),
        Strings(0x31),
        Pads(0x21),
        Lead(0x1A),
        Bass(0x03),
        Brass(0x05),
        Drums(0x0B),
        Computer(0x08)
    }
}
