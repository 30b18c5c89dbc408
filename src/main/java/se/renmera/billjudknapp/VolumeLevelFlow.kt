/*
 * Maps each preferences snapshot to the stored volume level, falling back to the activity's
 * default when it is unset; a change to any other key re-emits the same level.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VolumeLevelFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { p ->
            collector.emit(p[MainActivity.VOLUME_LEVEL_KEY] ?: MainActivity.DEFAULT_VOLUME_LEVEL)
        }
    }
}
