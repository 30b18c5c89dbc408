/*
 * Turns the upstream preferences flow into a flow of sound presets, decoding one preset per
 * preferences snapshot.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SoundPresetFlow(private val upstream: Flow<Preferences>) : Flow<SoundPreset> {
    override suspend fun collect(collector: FlowCollector<SoundPreset>) {
        upstream.collect(SoundPresetFlowCollector(collector))
    }
}
