package se.renmera.billjudknapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import se.renmera.billjudknapp.ui.theme.BilLjudknappTheme

class MainActivity : ComponentActivity() {
    private lateinit var audioController: AudioController
    // Whether the sound reminder may still be shown (survives rotation via RetainedUiState).
    private var showReminderOnLaunch = true

    companion object {
        private const val DEFAULT_VOLUME_LEVEL = 7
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

        // On a configuration change this holds the object returned by
        // onRetainCustomNonConfigurationInstance. On a fresh launch it is null, so the reminder
        // defaults to shown.
        val retained = lastCustomNonConfigurationInstance as? RetainedUiState
        showReminderOnLaunch = retained?.showReminderOnLaunch ?: true
        // Each onCreate, including one after rotation, builds a new AudioController.
        audioController = AudioController(this)
        setContent {
            val scope = rememberCoroutineScope()
            val view = LocalView.current
            val context = this
            val appVersion = remember {
                // Either a failed lookup or a null versionName shows "?". Wrapping the lookup in
                // remember runs it once per composition.
                runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?" }
                    .getOrDefault("?")
            }
            // The initial value matches the missing-key default, so the first DataStore emission
            // causes no visible jump.
            val storedVolumeLevel by dataStore.data
                .map { prefs -> prefs[VOLUME_LEVEL_KEY] ?: DEFAULT_VOLUME_LEVEL }
                .collectAsState(initial = DEFAULT_VOLUME_LEVEL)
            val boostAudioEnabled by dataStore.data
                .map { prefs -> prefs[BOOST_AUDIO_KEY] ?: false }
                .collectAsState(initial = false)
            // A missing key or an id that matches no entry in SOUND_PRESETS falls back to
            // SoundPreset.CURRENT.
            val selectedPreset by dataStore.data
                .map { prefs -> SOUND_PRESETS.find { it.id == prefs[SOUND_PRESET_KEY] } ?: SoundPreset.CURRENT }
                .collectAsState(initial = SoundPreset.CURRENT)
            // A missing key, or an id for which fromId yields null, falls back to SINGLE.
            val playbackMode by dataStore.data
                .map { prefs -> prefs[PLAYBACK_MODE_KEY]?.let { PlaybackMode.fromId(it) } ?: PlaybackMode.SINGLE }
                .collectAsState(initial = PlaybackMode.SINGLE)
            val ledMusicGlowEnabled by dataStore.data
                .map { prefs -> prefs[LED_MUSIC_GLOW_KEY] ?: false }
                .collectAsState(initial = false)
            val specialModeEnabled by dataStore.data
                .map { prefs -> prefs[SPECIAL_MODE_KEY] ?: false }
                .collectAsState(initial = false)
            val ledMusicGlowLevels by audioController.ledGlowLevels.collectAsState()
            val micPassthroughActive by audioController.micPassthroughActive.collectAsState()
            var showSoundReminderDialog by remember { mutableStateOf(showReminderOnLaunch) }
            var showSoundMissingReminder by remember { mutableStateOf(false) }
            var canShowSoundMissingReminder by remember { mutableStateOf(false) }
            // Bumped on every boundary hit, so two hits in a row at the same end still count as a
            // new event even though boundaryFlashAtMax keeps its value.
            var boundaryFlashNonce by remember { mutableIntStateOf(0) }
            var boundaryFlashAtMax by remember { mutableStateOf(false) }
            // When permission is granted, passthrough starts from this callback. A denial leaves
            // it off with no further action.
            val micPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (granted) {
                    audioController.startMicPassthrough()
                }
            }

            // Apply the stored volume level whenever it changes
            LaunchedEffect(storedVolumeLevel) {
                // The stored level is clamped only here, when it is applied. A stored value above
                // volumeMaxLevel plays at volumeMaxLevel, while MainScreen still receives the raw
                // stored value.
                audioController.updateVolumeLevel(
                    storedVolumeLevel.coerceIn(
                        UiDimensions.volumeMinLevel,
                        UiDimensions.volumeMaxLevel
                    )
                )
            }

            LaunchedEffect(boostAudioEnabled) {
                audioController.updateBoostAudio(boostAudioEnabled)
            }

            LaunchedEffect(selectedPreset) {
                audioController.setPreset(selectedPreset)
            }

            LaunchedEffect(playbackMode) {
                audioController.updatePlaybackMode(playbackMode)
            }

            LaunchedEffect(ledMusicGlowEnabled) {
                audioController.updateLedMusicGlow(ledMusicGlowEnabled)
            }

            // The missing-sound reminder is recomputed as the AND of both flags whenever either
            // changes. A value set through onShowSoundMissingReminderChange lasts only until the
            // next change of these keys.
            LaunchedEffect(showSoundReminderDialog, canShowSoundMissingReminder) {
                showSoundMissingReminder = showSoundReminderDialog && canShowSoundMissingReminder
            }

            // Copies the dialog flag into the field after every committed composition, so
            // onRetainCustomNonConfigurationInstance hands the latest value to the next instance.
            SideEffect {
                showReminderOnLaunch = showSoundReminderDialog
            }

            // Keeps the screen awake while this content is composed, then restores whatever value
            // the view had before, not simply false.
            DisposableEffect(view) {
                val wasKeepScreenOn = view.keepScreenOn
                view.keepScreenOn = true
                onDispose {
                    view.keepScreenOn = wasKeepScreenOn
                }
            }

            // Leaving the composition stops mic passthrough and the LED glow, so neither keeps
            // running without a UI to stop it.
            DisposableEffect(Unit) {
                onDispose {
                    audioController.stopMicPassthrough()
                    audioController.stopLedMusicGlow()
                }
            }

            BilLjudknappTheme {
                MainScreen(
                    storedVolumeLevel = storedVolumeLevel,
                    appVersion = appVersion,
                    showSoundMissingReminder = showSoundMissingReminder,
                    boundaryFlashAtMax = boundaryFlashAtMax,
                    boundaryFlashNonce = boundaryFlashNonce,
                    boostAudioEnabled = boostAudioEnabled,
                    selectedPreset = selectedPreset,
                    playbackMode = playbackMode,
                    specialModeEnabled = specialModeEnabled,
                    micPassthroughActive = micPassthroughActive,
                    ledMusicGlowEnabled = ledMusicGlowEnabled,
                    ledMusicGlowLevels = ledMusicGlowLevels,
                    canShowSoundMissingReminder = canShowSoundMissingReminder,
                    showSoundReminderDialog = showSoundReminderDialog,
                    onShowSoundMissingReminderChange = { showSoundMissingReminder = it },
                    onCanShowSoundMissingReminderChange = { canShowSoundMissingReminder = it },
                    onShowSoundReminderDialogChange = { showSoundReminderDialog = it },
                    onBoundaryFlash = { hitAtMax ->
                        boundaryFlashAtMax = hitAtMax
                        boundaryFlashNonce += 1
                    },
                    onPlaySingleSound = { audioController.playSound(Sound.SINGLE) },
                    onPlaySpecialPreset = {
                        scope.launch {
                            // Only ever sets special mode to true. Nothing in this file clears it.
                            dataStore.edit { prefs -> prefs[SPECIAL_MODE_KEY] = true }
                        }
                    },
                    onSpecialTriggerPlaySound = { audioController.playSound(Sound.SPECIAL_TRIGGER) },
                    onSpecialPlaySound = { audioController.playSound(Sound.SPECIAL) },
                    onStopSpecialLoop = { audioController.stopSpecialSoundsAndUnmute() },
                    onLongStartPlaySound = { audioController.playSound(Sound.DOUBLE_TAP_START) },
                    onLongLoopPlaySound = { audioController.playSound(Sound.DOUBLE_TAP_LOOP) },
                    onLongStopPlaySound = { audioController.playSound(Sound.DOUBLE_TAP_STOP) },
                    onStartMicPassthrough = {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            audioController.startMicPassthrough()
                        } else {
                            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    onStopMicPassthrough = { audioController.stopMicPassthrough() },
                    onSetVolumeAudio = { audioController.setVolumeAudio(it) },
                    onPlayLedMusic = { presetId ->
                        audioController.updateLedMusicTrack(presetId)
                        audioController.playLedMusic()
                    },
                    onStopLedMusic = { audioController.stopLedMusic() },
                    onBoostAudioChange = { enabled ->
                        scope.launch { dataStore.edit { it[BOOST_AUDIO_KEY] = enabled } }
                    },
                    onDiscardMicAudio = { audioController.discardMicAudio() },
                    onSelectPreset = { presetId ->
                        scope.launch { dataStore.edit { it[SOUND_PRESET_KEY] = presetId } }
                    },
                    onSelectPlaybackMode = { modeId ->
                        scope.launch { dataStore.edit { it[PLAYBACK_MODE_KEY] = modeId } }
                    },
                    onLedMusicGlowChange = { enabled ->
                        scope.launch { dataStore.edit { it[LED_MUSIC_GLOW_KEY] = enabled } }
                    },
                    onVolumeChange = { newLevel ->
                        scope.launch { dataStore.edit { it[VOLUME_LEVEL_KEY] = newLevel } }
                    },
                )
            }
        }
    }

    /**
     * Carries only the reminder flag across recreation. Every DataStore-backed setting is re-read
     * from storage instead.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any = RetainedUiState(showReminderOnLaunch)
}
