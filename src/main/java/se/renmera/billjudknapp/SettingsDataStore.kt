package se.renmera.billjudknapp

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one settings store; the keys are in MainActivity's companion.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
