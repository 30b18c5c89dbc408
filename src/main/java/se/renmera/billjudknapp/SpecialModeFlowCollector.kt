/*
 * Reads the special mode flag from each incoming preferences value and forwards it to the
 * downstream collector.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SpecialModeFlowCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A missing key counts as inactive, so false is emitted.
        val active = preferences[MainActivity.SPECIAL_MODE_KEY] ?: false
        collector.emit(active)
    }
}
