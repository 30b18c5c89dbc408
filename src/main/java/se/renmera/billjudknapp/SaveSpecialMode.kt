package se.renmera.billjudknapp

import androidx.datastore.preferences.core.edit

/**
 * Suspends until DataStore has written the flag; call it from a coroutine.
 */
suspend fun MainActivity.saveSpecialMode(enabled: Boolean) {
    // Sparar värdet som en Boolean i DataStore.
    dataStore.edit { preferences -> preferences[MainActivity.SPECIAL_MODE_KEY] = enabled }
}
