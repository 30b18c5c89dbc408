package se.renmera.billjudknapp

import androidx.datastore.preferences.core.edit

/**
 * Suspends until the edit is committed, so call it from a coroutine.
 */
suspend fun MainActivity.saveLedMusicGlow(enabled: Boolean) {
    // Sparar valet så LED-läget finns kvar efter omstart av appen.
    dataStore.edit { preferences -> preferences[MainActivity.LED_MUSIC_GLOW_KEY] = enabled }
}
