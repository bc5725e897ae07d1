/*
 * Wraps the one preferences DataStore file named settings, offering suspend reads and writes of
 * string and int values by key.
 */
package com.example.xhulkeylab

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate keeps a single DataStore instance for this file per process, which lets every
 * SettingsStore share it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsStore(private val ctx: Context) {
    private val ds: DataStore<Preferences> = ctx.dataStore

    suspend fun save(key: Preferences.Key<String>, value: String) {
        ds.edit { it[key] = value }
    }
    suspend fun get(key: Preferences.Key<String>, default: String): String {
        // Takes one snapshot via first() rather than observing. A key that was never saved returns
        // the caller's default.
        return ds.data.first()[key] ?: default
    }

    suspend fun saveInt(key: Preferences.Key<Int>, value: Int) {
        ds.edit { it[key]=value }
    }
    suspend fun getInt(key: Preferences.Key<Int>, default: Int): Int = ds.data.first()[key] ?: default
}
