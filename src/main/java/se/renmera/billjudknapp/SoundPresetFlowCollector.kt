/*
 * Decodes the sound preset from each incoming preferences value and forwards it downstream.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SoundPresetFlowCollector<T>(private val collector: FlowCollector<SoundPreset>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if upstream emits anything but Preferences.
        val preferences = value as Preferences
        // A missing key reaches fromStorageKey as null.
        val preset = SoundPreset.fromStorageKey(preferences[MainActivity.SOUND_PRESET_KEY])
        collector.emit(preset)
    }
}
