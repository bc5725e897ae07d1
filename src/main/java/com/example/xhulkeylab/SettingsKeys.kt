/*
 * Holds the preference key names: an app-wide hue, the selected pad index, and per-pad keys built
 * from the pad index.
 */
package com.example.xhulkeylab

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object SettingsKeys {
    val MASTER_HUE = intPreferencesKey("master_hue")

    // per-pad
    fun padName(i: Int)  = stringPreferencesKey("pad_${i}_name")
    fun padIcon(i: Int)  = stringPreferencesKey("pad_${i}_icon")
    fun padColor(i: Int) = stringPreferencesKey("pad_${i}_color")
    fun padChannel(i: Int) = intPreferencesKey("pad_${i}_ch")
    fun padMsb(i: Int)     = intPreferencesKey("pad_${i}_msb")
    fun padLsb(i: Int)     = intPreferencesKey("pad_${i}_lsb")
    fun padPc(i: Int)      = intPreferencesKey("pad_${i}_pc")

    val SELECTED_PAD = intPreferencesKey("selected_pad")
}
