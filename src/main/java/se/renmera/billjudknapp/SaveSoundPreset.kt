/*
 * Persists the chosen sound preset in DataStore by writing its storageKey under SOUND_PRESET_KEY.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.edit

suspend fun MainActivity.saveSoundPreset(preset: SoundPreset) {
    dataStore.edit { preferences ->
        preferences[MainActivity.SOUND_PRESET_KEY] = preset.storageKey
    }
}
