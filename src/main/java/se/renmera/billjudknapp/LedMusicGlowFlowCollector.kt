/*
 * Reads the LED music glow flag from each incoming preferences value and forwards it to the
 * downstream collector.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LedMusicGlowFlowCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A missing key reads as false, so downstream always receives a boolean.
        val enabled = preferences[MainActivity.LED_MUSIC_GLOW_KEY] ?: false
        collector.emit(enabled)
    }
}
