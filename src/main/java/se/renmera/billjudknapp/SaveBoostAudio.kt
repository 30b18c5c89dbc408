/*
 * Writes the boost-audio flag to the activity's DataStore, replacing any earlier value.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.edit

suspend fun MainActivity.saveBoostAudio(enabled: Boolean) {
    dataStore.edit { p -> p[MainActivity.BOOST_AUDIO_KEY] = enabled }
}
