/*
 * Turns the upstream preferences flow into a flow of playback modes, decoding one mode per
 * preferences snapshot.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackModeFlow(private val upstream: Flow<Preferences>) : Flow<PlaybackMode> {
    override suspend fun collect(collector: FlowCollector<PlaybackMode>) {
        upstream.collect(PlaybackModeFlowCollector(collector))
    }
}
