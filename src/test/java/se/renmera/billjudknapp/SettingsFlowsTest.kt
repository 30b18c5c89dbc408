/*
 * Checks each settings flow against plain Preferences flows, with no DataStore involved. Each flow
 * must give its default for an unset key and the stored value for a set one. Preset and mode
 * strings that match no entry must fall back to the default.
 */
package se.renmera.billjudknapp

import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.preferencesOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsFlowsTest {
    @Test
    fun eachFlowGivesItsDefaultWhenUnsetTheStoredValueOtherwiseAndUnknownKeysFallBack() = runBlocking {
        // The defaults are level 7, boost, LED glow and special mode all off, preset CURRENT and
        // mode SINGLE.
        val empty = flowOf(emptyPreferences())
        assertEquals(7, VolumeLevelFlow(empty).first())
        assertEquals(false, BoostAudioFlow(empty).first())
        assertEquals(SoundPreset.CURRENT, SoundPresetFlow(empty).first())
        assertEquals(PlaybackMode.SINGLE, PlaybackModeFlow(empty).first())
        assertEquals(false, LedMusicGlowFlow(empty).first())
        assertEquals(false, SpecialModeFlow(empty).first())

        // The strings are the stored forms: old_school maps to OLD_SCHOOL and double to DOUBLE.
        val stored = flowOf(
            preferencesOf(
                MainActivity.VOLUME_LEVEL_KEY to 3,
                MainActivity.BOOST_AUDIO_KEY to true,
                MainActivity.SOUND_PRESET_KEY to "old_school",
                MainActivity.PLAYBACK_MODE_KEY to "double",
                MainActivity.LED_MUSIC_GLOW_KEY to true,
                MainActivity.SPECIAL_MODE_KEY to true,
            )
        )
        assertEquals(3, VolumeLevelFlow(stored).first())
        assertEquals(true, BoostAudioFlow(stored).first())
        assertEquals(SoundPreset.OLD_SCHOOL, SoundPresetFlow(stored).first())
        assertEquals(PlaybackMode.DOUBLE, PlaybackModeFlow(stored).first())
        assertEquals(true, LedMusicGlowFlow(stored).first())
        assertEquals(true, SpecialModeFlow(stored).first())

        // Unmatched strings such as "gone" and "thrice" yield the defaults rather than an error.
        val unknown = flowOf(preferencesOf(MainActivity.SOUND_PRESET_KEY to "gone", MainActivity.PLAYBACK_MODE_KEY to "thrice"))
        assertEquals(SoundPreset.CURRENT, SoundPresetFlow(unknown).first())
        assertEquals(PlaybackMode.SINGLE, PlaybackModeFlow(unknown).first())
    }
}
