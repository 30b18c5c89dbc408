/*
 * Hosts a Compose screen that reads stored preferences from the DataStore and forwards them to an
 * AudioController. onCreate builds the controller, then each preference is collected as Compose
 * state, and a LaunchedEffect keyed on that value calls the matching controller setter whenever it
 * changes. The reminder flag is the one piece of UI state carried across configuration changes. It
 * is copied into a field after each composition, returned by
 * onRetainCustomNonConfigurationInstance, and read back in the next onCreate. Other effects keep
 * the screen awake and tie audio cleanup to the composition's lifetime.
 */
package se.renmera.billjudknapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalView
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.compose.runtime.collectAsState
import se.renmera.billjudknapp.ui.theme.BilLjudknappTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so every effect and composable below can use it. A
     * recreated activity, as after rotation, builds a new controller.
     */
    lateinit var audioController: AudioController
    // Whether the sound reminder may still be shown (survives rotation via RetainedUiState).
    private var showReminderOnLaunch = true

    /**
     * The quoted strings are the names under which the values persist, so renaming one stops the
     * app from reading what was stored under the old name. DEFAULT_VOLUME_LEVEL is used only until
     * the stored level is first read.
     */
    companion object {
        internal const val DEFAULT_VOLUME_LEVEL = 7
        internal val VOLUME_LEVEL_KEY = intPreferencesKey("volume_level")
        internal val BOOST_AUDIO_KEY = booleanPreferencesKey("boost_audio")
        internal val SOUND_PRESET_KEY = stringPreferencesKey("sound_preset")
        internal val PLAYBACK_MODE_KEY = stringPreferencesKey("playback_mode")
        internal val LED_MUSIC_GLOW_KEY = booleanPreferencesKey("led_music_glow")
        internal val SPECIAL_MODE_KEY = booleanPreferencesKey("special_mode")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // On a fresh start this is null, so the reminder defaults to showable. After a
        // configuration change it holds the object built in
        // onRetainCustomNonConfigurationInstance.
        val retained = lastCustomNonConfigurationInstance as? RetainedUiState
        showReminderOnLaunch = retained?.showReminderOnLaunch ?: true
        audioController = AudioController(this)
        setContent {
            val scope = rememberCoroutineScope()
            val view = LocalView.current
            val context = this
            // Computed once while this composition lives. A failed package lookup and a null
            // versionName both yield "?".
            val appVersion = remember {
                runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" }
                    .getOrDefault("?")
            }
            // Each collectAsState yields its initial value until the DataStore emits. The effects
            // below therefore first run with these defaults, such as volume 7 and boost off, and
            // run again with the stored values once they are read.
            val storedVolumeLevel = VolumeLevelFlow(dataStore.data)
                .collectAsState(initial = DEFAULT_VOLUME_LEVEL)
            val boostAudioEnabled = BoostAudioFlow(dataStore.data)
                .collectAsState(initial = false)
            // A missing or unknown key falls back to SoundPreset.CURRENT (fromStorageKey).
            val selectedPreset = SoundPresetFlow(dataStore.data)
                .collectAsState(initial = SoundPreset.CURRENT)
            // A missing or unknown key falls back to SINGLE (fromStorageKey).
            val playbackMode = PlaybackModeFlow(dataStore.data)
                .collectAsState(initial = PlaybackMode.SINGLE)
            val ledMusicGlowEnabled = LedMusicGlowFlow(dataStore.data)
                .collectAsState(initial = false)
            val specialModeEnabled = SpecialModeFlow(dataStore.data)
                .collectAsState(initial = false)
            val ledMusicGlowLevels = audioController.ledGlowLevels.collectAsState()
            val micPassthroughActive = audioController.micPassthroughActive.collectAsState()
            val showSoundReminderDialog = remember { mutableStateOf(showReminderOnLaunch) }
            val showSoundMissingReminder = remember { mutableStateOf(false) }
            val canShowSoundMissingReminder = remember { mutableStateOf(false) }
            val boundaryFlashNonce = remember { mutableIntStateOf(0) }
            val boundaryFlashAtMax = remember { mutableStateOf(false) }
            // Passthrough starts only from this callback and only when permission is granted; a
            // denial does nothing.
            val micPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (granted) {
                    audioController.startMicPassthrough()
                }
            }

            // Apply the stored volume level whenever it changes
            LaunchedEffect(storedVolumeLevel.value) {
                // Clamping keeps a stored value outside the UI range from reaching the controller.
                // A stored level above volumeMaxLevel is applied as volumeMaxLevel, and one below
                // volumeMinLevel as volumeMinLevel.
                audioController.setVolumeLevel(
                    storedVolumeLevel.value.coerceIn(
                        UiDimensions.volumeMinLevel,
                        UiDimensions.volumeMaxLevel
                    )
                )
            }

            // Each of these effects is keyed on its value. A change cancels the running effect and
            // calls the setter again with the new value, while recompositions with an unchanged
            // value do not call it.
            LaunchedEffect(boostAudioEnabled.value) {
                audioController.setBoostEnabled(boostAudioEnabled.value)
            }

            LaunchedEffect(selectedPreset.value) {
                audioController.setSoundPreset(selectedPreset.value)
            }

            LaunchedEffect(playbackMode.value) {
                audioController.setPlaybackMode(playbackMode.value)
            }

            LaunchedEffect(ledMusicGlowEnabled.value) {
                audioController.setLedMusicGlowEnabled(ledMusicGlowEnabled.value)
            }

            // The missing-sound reminder is recomputed as the AND of both flags whenever either
            // changes. A value written to shouldShowSoundReminder lasts only until the next change of
            // these keys.
            LaunchedEffect(showSoundReminderDialog.value, canShowSoundMissingReminder.value) {
                // For example, if the reminder is eligible but canShow is still false, it stays
                // hidden; it appears as soon as canShow turns true.
                showSoundMissingReminder.value = showSoundReminderDialog.value && canShowSoundMissingReminder.value
            }

            // Runs after every successful composition, so onRetainCustomNonConfigurationInstance
            // always hands over the latest dialog flag.
            SideEffect {
                showReminderOnLaunch = showSoundReminderDialog.value
            }

            // Captures the view's previous keepScreenOn value before forcing it on, and gives that
            // value with the view to KeepScreenOnDisposable.
            DisposableEffect(view) {
                val wasKeepScreenOn = view.keepScreenOn
                view.keepScreenOn = true
                KeepScreenOnDisposable(view, wasKeepScreenOn)
            }

            // Leaving the composition stops mic passthrough and the LED glow, so neither keeps
            // running without a UI to stop it.
            // Release also frees the players, so a rotation leaves none behind.
            DisposableEffect(Unit) {
                AudioControllerDisposable(this@MainActivity)
            }

            // MainScreen receives the same state objects the effects above are keyed on, so any
            // write it makes to them re-runs those effects.
            BilLjudknappTheme {
                MainScreen(
                    activity = this,
                    microphonePermissionLauncher = micPermissionLauncher,
                    volumeLevel = storedVolumeLevel,
                    scope = scope,
                    appVersion = appVersion,
                    shouldShowSoundReminder = showSoundMissingReminder,
                    boundaryFlashAtMax = boundaryFlashAtMax,
                    boundaryFlashNonce = boundaryFlashNonce,
                    boostEnabled = boostAudioEnabled,
                    selectedPreset = selectedPreset,
                    playbackMode = playbackMode,
                    specialModeEnabled = specialModeEnabled,
                    micPassthroughActive = micPassthroughActive,
                    ledMusicGlowEnabled = ledMusicGlowEnabled,
                    ledMusicGlowLevels = ledMusicGlowLevels,
                    reminderCanShow = canShowSoundMissingReminder,
                    reminderEligible = showSoundReminderDialog
                )
            }
        }
    }

    /**
     * Only the reminder flag survives a configuration change this way. The remembered states above
     * start over, and the preferences are read again from the DataStore.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any = RetainedUiState(showReminderOnLaunch)
}
