/*
 * Stores the given volume level in DataStore under VOLUME_LEVEL_KEY, writing the Int exactly as
 * passed.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.edit

// DataStore - sidoeffekter
suspend fun MainActivity.saveVolumeLevel(next: Int) {
    dataStore.edit { preferences ->
        preferences[MainActivity.VOLUME_LEVEL_KEY] = next
    }
}
