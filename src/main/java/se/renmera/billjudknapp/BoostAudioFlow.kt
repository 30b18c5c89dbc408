/*
 * Turns each preferences snapshot from the source flow into the boost-audio flag, emitting false
 * whenever the key is absent.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BoostAudioFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { p ->
            collector.emit(p[MainActivity.BOOST_AUDIO_KEY] ?: false)
        }
    }
}
