/*
 * Wraps the main screen content in a full-size Material surface painted with the theme's
 * background colour, and passes every argument through unchanged to MainScreenContent. The caller
 * owns all the state holders. The reminder flags, the boundary flash flag and its counter arrive
 * as MutableState or MutableIntState, so the content gets write access to them. The rest arrive as
 * read-only State.
 */
package se.renmera.billjudknapp

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

/**
 * Takes the activity, a launcher whose input is a permission string and whose result is a Boolean,
 * and state holders created by the caller.
 */
@Composable
fun MainScreen(
    activity: MainActivity,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    volumeLevel: State<Int>,
    scope: CoroutineScope,
    appVersion: String,
    shouldShowSoundReminder: MutableState<Boolean>,
    boundaryFlashAtMax: MutableState<Boolean>,
    boundaryFlashNonce: MutableIntState,
    boostEnabled: State<Boolean>,
    selectedPreset: State<SoundPreset>,
    playbackMode: State<PlaybackMode>,
    specialModeEnabled: State<Boolean>,
    micPassthroughActive: State<Boolean>,
    ledMusicGlowEnabled: State<Boolean>,
    ledMusicGlowLevels: State<List<Float>>,
    reminderCanShow: MutableState<Boolean>,
    reminderEligible: MutableState<Boolean>
) {
    // HUVUDSKÄRM (Compose UI)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The State objects themselves are forwarded rather than their values, so this composable
        // never reads them and is not recomposed when they change; only code reading them
        // recomposes.
        MainScreenContent(
            activity = activity,
            microphonePermissionLauncher = microphonePermissionLauncher,
            volumeLevel = volumeLevel,
            scope = scope,
            appVersion = appVersion,
            shouldShowSoundReminder = shouldShowSoundReminder,
            boundaryFlashAtMax = boundaryFlashAtMax,
            boundaryFlashNonce = boundaryFlashNonce,
            boostEnabled = boostEnabled,
            selectedPreset = selectedPreset,
            playbackMode = playbackMode,
            specialModeEnabled = specialModeEnabled,
            micPassthroughActive = micPassthroughActive,
            ledMusicGlowEnabled = ledMusicGlowEnabled,
            ledMusicGlowLevels = ledMusicGlowLevels,
            reminderCanShow = reminderCanShow,
            reminderEligible = reminderEligible
        )
    }
}
