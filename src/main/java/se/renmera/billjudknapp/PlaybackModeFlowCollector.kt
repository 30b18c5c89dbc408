/*
 * Decodes the playback mode from each incoming preferences value and forwards it downstream.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PlaybackModeFlowCollector<T>(private val collector: FlowCollector<PlaybackMode>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if upstream emits anything but Preferences.
        val preferences = value as Preferences
        // A missing key reaches fromStorageKey as null.
        val mode = PlaybackMode.fromStorageKey(preferences[MainActivity.PLAYBACK_MODE_KEY])
        collector.emit(mode)
    }
}
