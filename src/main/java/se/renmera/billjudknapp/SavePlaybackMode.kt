package se.renmera.billjudknapp

import androidx.datastore.preferences.core.edit

// savePlaybackMode är en suspend funktion, så den kan skriva till DataStore utan att blockera UI-tråden.
suspend fun MainActivity.savePlaybackMode(mode: PlaybackMode) {
    // edit uppdaterar bara det här ett värdet och sparar sedan om hela preferences-filen asynkront.
    dataStore.edit { preferences ->
        // storageKey blir strängen som sparas.
        preferences[MainActivity.PLAYBACK_MODE_KEY] = mode.storageKey
    }
}
