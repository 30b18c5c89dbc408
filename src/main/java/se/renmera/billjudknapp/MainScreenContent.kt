/*
 * Draws the main screen in Compose and sends each tap to one of two places: the activity's
 * AudioController for play, stop, horn and mic hold, or one of the activity's save calls launched
 * in scope for settings. Every value the screen shows comes in as a State parameter, so a tap
 * changes what is shown only once the caller's state changes. Two effects run beside the layout.
 * One checks the media stream volume when the screen enters composition and sets reminderCanShow.
 * The other turns each increment of boundaryFlashNonce into a short highlight on the volume end
 * that was hit. ControlButton, SwitchRow and ChoiceRow are the shared widgets, and ControlButton
 * takes either a click spec or a press-and-hold spec.
 */
package se.renmera.billjudknapp

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Writes only to its MutableState parameters: the reminder flags and the boundary-flash pair.
 * Every setting goes through an activity save call, so nothing here changes the State values it
 * displays.
 */
@Composable
fun MainScreenContent(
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
    // Play, stop, horn and mic calls go straight to this controller and are never stored as
    // settings.
    val audioController = activity.audioController

    // A muted media stream would make every button seem broken, so the reminder may show then.
    LaunchedEffect(Unit) {
        // This runs once each time the screen enters composition, so a recreated activity checks
        // again. Only a volume of exactly 0 allows the reminder.
        val audioManager = activity.getSystemService(AudioManager::class.java)
        reminderCanShow.value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
    }

    // Each boundary hit lights the end of the volume control that was hit for a moment.
    val boundaryFlashing = remember { mutableStateOf(false) }
    // The effect is keyed on the nonce, so each increment cancels a running flash and starts a new
    // one. A second hit 200 ms into a flash keeps that end lit until 500 ms, because the cancelled
    // coroutine never reaches the line that clears the flag.
    LaunchedEffect(boundaryFlashNonce.intValue) {
        // The nonce starts at 0, so the first composition passes here without flashing.
        if (boundaryFlashNonce.intValue == 0) return@LaunchedEffect
        boundaryFlashing.value = true
        delay(BOUNDARY_FLASH_MS)
        boundaryFlashing.value = false
    }

    // The scroll lets the whole column be reached on screens too short for it. safeDrawingPadding
    // keeps the column clear of system bars and cutouts.
    Column(
        modifier = Modifier
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("BilLjudknapp", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ControlButton(ControlSpec(label = "Spela", onClick = { audioController.start() }))
            ControlButton(ControlSpec(label = "Stopp", onClick = { audioController.stop() }))
        }

        // Volume: a step past either end saves nothing and flashes that end instead.
        val level = volumeLevel.value
        // The end is written before the nonce is bumped, so the restarted effect and both active
        // flags below read this hit's end.
        fun flashBoundary(atMax: Boolean) {
            boundaryFlashAtMax.value = atMax
            boundaryFlashNonce.intValue += 1
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Volym", modifier = Modifier.weight(1f))
            // At level 1, a tap on − saves nothing and lights the low end. At 5, it saves 4.
            ControlButton(
                ControlSpec(
                    label = "−",
                    onClick = {
                        if (level > UiDimensions.volumeMinLevel) {
                            // The new level is not shown until the caller's volumeLevel reports
                            // it. Here level is the value read at this composition.
                            scope.launch { activity.saveVolumeLevel(level - 1) }
                        } else {
                            flashBoundary(atMax = false)
                        }
                    },
                    active = boundaryFlashing.value && !boundaryFlashAtMax.value
                )
            )
            Text(level.toString(), style = MaterialTheme.typography.titleLarge)
            ControlButton(
                ControlSpec(
                    label = "+",
                    onClick = {
                        if (level < UiDimensions.volumeMaxLevel) {
                            scope.launch { activity.saveVolumeLevel(level + 1) }
                        } else {
                            flashBoundary(atMax = true)
                        }
                    },
                    active = boundaryFlashing.value && boundaryFlashAtMax.value
                )
            )
        }

        // The switch shows boostEnabled, and a tap only asks the activity to save the flipped
        // value.
        SwitchRow("Förstärkt ljud", boostEnabled.value) { enabled ->
            scope.launch { activity.saveBoostAudio(enabled) }
        }

        Text("Ljud", style = MaterialTheme.typography.titleMedium)
        // One row per preset, in declaration order. Since selectedPreset holds a single entry,
        // exactly one row is marked.
        SoundPreset.entries.forEach { preset ->
            ChoiceRow(preset.displayName, preset.helperText, preset == selectedPreset.value) {
                scope.launch { activity.saveSoundPreset(preset) }
            }
        }

        Text("Uppspelning", style = MaterialTheme.typography.titleMedium)
        // One row per playback mode, marked the same way from playbackMode.
        PlaybackMode.entries.forEach { mode ->
            ChoiceRow(mode.displayName, mode.helperText, mode == playbackMode.value) {
                scope.launch { activity.savePlaybackMode(mode) }
            }
        }

        SwitchRow("LED-sken till musiken", ledMusicGlowEnabled.value) { enabled ->
            scope.launch { activity.saveLedMusicGlow(enabled) }
        }
        if (ledMusicGlowEnabled.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One dot per value in the list, however many it holds. Each value is clamped to
                // 0..1 and picks a colour between LED_DARK and LED_LIT, so 0.5 gives the midpoint
                // and 1.7 draws as fully lit.
                ledMusicGlowLevels.value.forEach { glow ->
                    Spacer(
                        Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(lerp(LED_DARK, LED_LIT, glow.coerceIn(0f, 1f)))
                    )
                }
            }
        }

        // Until special mode is saved, the horn and mic controls are not composed at all.
        if (!specialModeEnabled.value) {
            ControlButton(ControlSpec(label = "Specialläge", onClick = {
                scope.launch {
                    // Only ever sets special mode to true. Nothing in this file clears it.
                    activity.saveSpecialMode(true)
                }
            }))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ControlButton(ControlSpec(label = "Tuta", onClick = { audioController.playHorn() }))
                ControlButton(
                    ControlSpec(
                        label = "Håll för mikrofon",
                        onHoldStart = {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                // Passthrough starts only if the permission is already granted at
                                // the moment of the press.
                                audioController.startMicPassthrough()
                            } else {
                                // Without the permission, this press only asks for it and nothing
                                // starts. Releasing still calls stopMicPassthrough.
                                microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        onHoldEnd = { audioController.stopMicPassthrough() },
                        active = micPassthroughActive.value
                    )
                )
            }
        }

        Text("Version $appVersion", style = MaterialTheme.typography.bodySmall)
    }

    // The dialog's visibility follows shouldShowSoundReminder, but OK and outside dismissal both
    // clear reminderEligible instead. The dialog closes only once the caller derives
    // shouldShowSoundReminder from that flag.
    if (shouldShowSoundReminder.value) {
        val dismiss = { reminderEligible.value = false }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("OK") } },
            title = { Text("Ljudet är avstängt") },
            text = { Text("Höj medievolymen för att höra signalen.") }
        )
    }
}

/**
 * Red when idle, blue (and selected, for accessibility) while active; a spec without onClick
 * reacts to press and release instead.
 */
@Composable
private fun ControlButton(spec: ControlSpec) {
    // The gesture reads the latest spec, so a recomposition during a hold doesn't restart it.
    val currentSpec by rememberUpdatedState(spec)
    // Only one kind of gesture is attached. When onClick is set, onHoldStart and onHoldEnd are
    // ignored.
    val gestures = if (spec.onClick != null) {
        Modifier.clickable { currentSpec.onClick?.invoke() }
    } else {
        Modifier.pointerInput(Unit) {
            // onHoldEnd runs after tryAwaitRelease whether the finger lifts or the press is
            // cancelled, so every started hold gets its end call.
            detectTapGestures(onPress = {
                currentSpec.onHoldStart?.invoke()
                tryAwaitRelease()
                currentSpec.onHoldEnd?.invoke()
            })
        }
    }
    val colors = MaterialTheme.colorScheme
    // The semantics selected flag mirrors active, and it is what the tests read to see a flashing
    // or held button.
    Text(
        spec.label,
        color = if (spec.active) colors.onSecondary else colors.onPrimary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (spec.active) colors.secondary else colors.primary)
            .then(gestures)
            .semantics { selected = spec.active }
            .padding(horizontal = 20.dp, vertical = 14.dp)
    )
}

/**
 * The whole row is the toggle target and carries the toggle semantics. The Switch gets a null
 * handler, so it only draws the state, and a tap anywhere in the row, label included, flips the
 * value once.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The row is the selectable target in the same way. The RadioButton's null handler leaves it as a
 * drawing of the selected state.
 */
@Composable
private fun ChoiceRow(label: String, helperText: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(label)
            Text(helperText, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * How long a boundary hit keeps its end of the volume control lit.
 */
private const val BOUNDARY_FLASH_MS = 300L
/**
 * LED_DARK is the dot colour at glow 0 and LED_LIT the colour at glow 1.
 */
private val LED_DARK = Color(0xFF2A1010)
private val LED_LIT = Color(0xFFFF3B30)
