/*
 * Launches the real MainActivity under Robolectric on a tall screen and works it through
 * ScreenDriver. For each control it checks that the choice lands in the DataStore, reaches the
 * AudioController or its MediaPlayer, and shows on screen. Settings are seeded and read straight
 * from app.dataStore with runBlocking, players are collected as they are created, and time moves
 * through the driver's idle calls. Each test starts from settings cleared in setUp before launch.
 */
package se.renmera.billjudknapp

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * One test a job of the screen, each worked through MainActivity's real nodes on a screen tall
 * enough to show them all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The latest player created. Later tests read it after Spela or a preset change.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val player get() = players.last()

    @Before
    fun setUp() {
        // The host's part: each sound lasts a second, and names itself by its offset in the apk.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { created, _ -> players += created }
        // Turns each file descriptor into a text naming its offset, so sourceOf can tell which raw
        // resource a player was given.
        DataSource.setFileDescriptorTransform { _, offset -> "offset $offset" }
        // The app's one DataStore outlives a test, so each starts from empty settings.
        store { it.clear() }
    }

    private fun store(edit: (MutablePreferences) -> Unit) = runBlocking { app.dataStore.edit { edit(it) } }

    private fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { app.dataStore.data.first()[key] }

    /**
     * Builds the data source the same transform produces for a raw resource's descriptor, for
     * comparison with the player's source.
     */
    private fun sourceOf(resId: Int) = app.resources.openRawResourceFd(resId).use { DataSource.toDataSource("offset ${it.startOffset}") }

    /**
     * setup takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun screenOf(activity: MainActivity) = ScreenDriver(activity).apply { idle() }

    @Test
    fun storedSettingsReachScreenAndControllerAndTheReminderStaysAwayAfterRotation() {
        // Level 4 and the Renmera OS preset are stored before launch, and the muted media stream
        // makes the reminder due.
        store {
            it[MainActivity.VOLUME_LEVEL_KEY] = 4
            it[MainActivity.SOUND_PRESET_KEY] = "old_school"
        }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val controller = launch()
        val screen = screenOf(controller.get())
        // Waits until the stored level is on screen and a player exists, because settings reach
        // the screen after launch.
        screen.idle { screen.shows("4") && players.isNotEmpty() }
        assertEquals(sourceOf(R.raw.renmera_old_school), shadowOf(player).dataSource)
        // 0.3408 is the unboosted gain the controller gives level 4.
        assertEquals(0.3408f, shadowOf(player).leftVolume, 0.001f)
        assertTrue(screen.selected("Renmera OS"))
        assertTrue(screen.view.keepScreenOn)
        assertTrue(screen.shows("Version 1.0"))

        // The media stream is muted, so the reminder shows until its OK.
        assertTrue(screen.shows("Ljudet är avstängt"))
        screen.click("OK")
        assertFalse(screen.shows("Ljudet är avstängt"))

        val first = player
        // Recreation builds a new activity while the stream is still muted, yet the reminder stays
        // closed after its OK.
        controller.recreate()
        val rotated = screenOf(controller.get())
        assertFalse(rotated.shows("Ljudet är avstängt"))
        assertTrue(rotated.shows("4"))
        // The destroyed activity's controller released its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
    }

    @Test
    fun playStartsTheMelodyAndStopStopsIt() {
        val screen = screenOf(launch().get())
        screen.click("Spela")
        assertTrue(player.isPlaying)
        // Playback runs for 300 ms, so Stopp has to rewind a player that has moved.
        screen.idleFor(300)
        screen.click("Stopp")
        assertFalse(player.isPlaying)
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun volumeStepsWithinItsBoundsAndFlashesTheEndThatWasHit() {
        // Starting at 9 lets one + reach the top end and the next + hit it.
        store { it[MainActivity.VOLUME_LEVEL_KEY] = 9 }
        val screen = screenOf(launch().get())
        screen.idle { screen.shows("9") }
        screen.click("+")
        screen.idle { screen.shows("10") }
        assertEquals(10, stored(MainActivity.VOLUME_LEVEL_KEY))

        screen.click("+")
        // The hit lights +, not −, and the highlight clears on its own after the flash. The stored
        // level stays 10.
        screen.idle { screen.selected("+") }
        assertFalse(screen.selected("−"))
        screen.idle { !screen.selected("+") }
        assertEquals(10, stored(MainActivity.VOLUME_LEVEL_KEY))
    }

    @Test
    fun boostIsStoredAndRaisesTheGain() {
        val screen = screenOf(launch().get())
        // Spela then Stopp leaves a player whose idle gain is read before boost is turned on.
        screen.click("Spela")
        screen.click("Stopp")
        val unboosted = shadowOf(player).leftVolume
        screen.click("Förstärkt ljud")
        screen.idle { shadowOf(player).leftVolume > unboosted }
        assertEquals(true, stored(MainActivity.BOOST_AUDIO_KEY))
    }

    @Test
    fun choosingAPresetStoresItAndLoadsItsSound() {
        val screen = screenOf(launch().get())
        screen.click("Renmera OS")
        screen.idle { players.isNotEmpty() }
        assertEquals("old_school", stored(MainActivity.SOUND_PRESET_KEY))
        assertEquals(sourceOf(R.raw.renmera_old_school), shadowOf(player).dataSource)
    }

    @Test
    fun twiceIsStoredAndTheMelodyThenReplaysOnce() {
        val screen = screenOf(launch().get())
        screen.click("2 gånger")
        screen.idle { screen.selected("2 gånger") }
        assertEquals("double", stored(MainActivity.PLAYBACK_MODE_KEY))
        screen.click("Spela")
        // At 1010 ms the one-second melody is in the gap before its replay.
        screen.idleFor(1010)
        assertFalse(player.isPlaying)
        screen.idleFor(200)
        assertTrue(player.isPlaying)
    }

    @Test
    fun ledGlowFollowsTheMelodyAndGoesDarkOnStop() {
        val activity = launch().get()
        val screen = screenOf(activity)
        screen.click("LED-sken till musiken")
        screen.idle { screen.selected("LED-sken till musiken") }
        assertEquals(true, stored(MainActivity.LED_MUSIC_GLOW_KEY))
        screen.click("Spela")
        // Glow read at 100 ms and at 400 ms must differ and must not be all dark. Stopp then sets
        // all ten levels to 0.
        screen.idleFor(100)
        val early = activity.audioController.ledGlowLevels.value
        screen.idleFor(300)
        val later = activity.audioController.ledGlowLevels.value
        assertTrue(early.any { it > 0f })
        assertTrue(early != later)
        screen.click("Stopp")
        assertEquals(List(10) { 0f }, activity.audioController.ledGlowLevels.value)
    }

    @Test
    fun specialModeIsStoredAndShowsTheSpecialControls() {
        val screen = screenOf(launch().get())
        // Tuta is not composed before special mode is on.
        assertFalse(screen.shows("Tuta"))
        screen.click("Specialläge")
        screen.idle { screen.shows("Tuta") && screen.shows("Håll för mikrofon") }
        assertEquals(true, stored(MainActivity.SPECIAL_MODE_KEY))
        assertFalse(screen.shows("Specialläge"))
    }

    @Test
    fun hornPlays() {
        store { it[MainActivity.SPECIAL_MODE_KEY] = true }
        val activity = launch().get()
        val screen = screenOf(activity)
        screen.idle { screen.shows("Tuta") }
        screen.click("Tuta")
        // The horn plays on an AudioTrack held in a private field, read here by reflection.
        val horn = AudioController::class.java.getDeclaredField("hornTrack")
            .apply { isAccessible = true }.get(activity.audioController) as AudioTrack
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, horn.playState)
    }

    @Test
    fun holdingTheMicAsksForThePermissionThenPassesThroughUntilRelease() {
        store { it[MainActivity.SPECIAL_MODE_KEY] = true }
        val activity = launch().get()
        val screen = screenOf(activity)
        screen.idle { screen.shows("Håll för mikrofon") }
        // The press is released at once. Without the permission, it only asks for RECORD_AUDIO.
        screen.press("Håll för mikrofon")()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        assertFalse(activity.audioController.micPassthroughActive.value)

        // Granting it starts passthrough through MainActivity's callback.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Calls the result callback by hand with a grant, as the system would after its dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        screen.idle { activity.audioController.micPassthroughActive.value }
        // Stopped directly so that the second press starts from inactive.
        activity.audioController.stopMicPassthrough()

        val release = screen.press("Håll för mikrofon")
        // With the permission held, the hold lights the button while passthrough runs, and release
        // stops it.
        screen.idle { screen.selected("Håll för mikrofon") }
        release()
        assertFalse(activity.audioController.micPassthroughActive.value)
    }
}
