/*
 * Turns the upstream preferences flow into a flow of the LED music glow setting, with one boolean
 * emitted per preferences snapshot.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LedMusicGlowFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LedMusicGlowFlowCollector(collector))
    }
}
