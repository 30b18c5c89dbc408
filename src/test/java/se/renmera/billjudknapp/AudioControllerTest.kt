/*
 * Drives an AudioController built on a Robolectric activity and checks what reaches the shadow
 * MediaPlayer and AudioRecord. It covers gain per level and its ramp, replay timing in DOUBLE
 * mode, player replacement on a preset change, and the mic loop's lifecycle. Every player the
 * controller creates is collected through the shadow's create listener. Playback time is advanced
 * on the main looper's clock, while the mic test waits in real time for the background loop.
 */
package se.renmera.billjudknapp

import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.os.Looper
import androidx.activity.ComponentActivity
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The rules under the jobs, through an AudioController on a Robolectric activity.
 */
@RunWith(RobolectricTestRunner::class)
class AudioControllerTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val players = mutableListOf<MediaPlayer>()
    /**
     * The latest player created, which after a preset change is the replacement.
     */
    private val player get() = players.last()
    private lateinit var controller: AudioController

    @Before
    fun setUp() {
        // Every source reports a 1000 ms duration and no prepare delay, so the timings below count
        // from that length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { created, _ -> players += created }
        controller = AudioController(activity)
    }

    private fun gain() = shadowOf(player).leftVolume

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls in real time, 200 tries 10 ms apart (about 2 s), for work that runs off the main
     * looper.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(200) { if (done()) return else Thread.sleep(10) }
        error("condition not met")
    }

    @Test
    fun gainFollowsTheLevelCurveAtOnceWhenIdleAndRampsWhilePlaying() {
        // Starting and then stopping leaves the controller idle with a player to read, so each
        // level change lands at once.
        controller.start()
        controller.stop()
        controller.setVolumeLevel(10)
        assertEquals(1f, gain(), 0f)
        controller.setVolumeLevel(1)
        assertEquals(0.03f, gain(), 0f)
        controller.setVolumeLevel(5)
        assertEquals(0.435f, gain(), 0.005f)
        controller.setBoostEnabled(true)
        assertTrue(gain() > 0.44f)

        // While playing, a level change ramps: right after the step the gain is still below 1, and
        // 100 ms of looper time brings it there.
        controller.start()
        controller.setVolumeLevel(10)
        assertTrue(gain() < 1f)
        idleFor(100)
        assertEquals(1f, gain(), 0f)
    }

    @Test
    fun doubleReplaysOnceThenStopsRewoundAndSingleCancelsAPendingReplay() {
        controller.setPlaybackMode(PlaybackMode.DOUBLE)
        controller.start()
        // With the 1000 ms sound, at 1010 ms the first pass has ended and the replay has not
        // started. By 1210 ms it has started, and 1500 ms later it has ended, rewound to 0, with
        // no third pass.
        idleFor(1010)
        assertFalse(player.isPlaying)
        idleFor(200)
        assertTrue(player.isPlaying)
        idleFor(1500)
        assertFalse(player.isPlaying)
        assertEquals(0, player.currentPosition)

        controller.start()
        idleFor(1010)
        // Switching to SINGLE during the gap drops the pending replay.
        controller.setPlaybackMode(PlaybackMode.SINGLE)
        idleFor(500)
        assertFalse(player.isPlaying)
    }

    @Test
    fun theSamePresetChangesNothingAndAnotherRestartsPlaybackOnANewPlayer() {
        controller.start()
        val first = player
        controller.setSoundPreset(SoundPreset.CURRENT)
        assertEquals(1, players.size)
        assertTrue(first.isPlaying)

        // Only a different preset releases the first player to END and starts a new one playing.
        controller.setSoundPreset(SoundPreset.OLD_SCHOOL)
        assertEquals(2, players.size)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(player.isPlaying)
    }

    @Test
    fun micPassthroughRunsOneLoopStopsTheMelodyAndRestoresTheAudioMode() {
        // An identity set, synchronized because the provider runs on the loop's thread. It records
        // each AudioRecord made.
        val records = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap<AudioRecord, Boolean>()))
        ShadowAudioRecord.setSourceProvider { record ->
            records += record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Like a device's read, it blocks for a while and an interrupt doesn't end it.
                    val until = System.nanoTime() + 20_000_000
                    while (System.nanoTime() < until) runCatching { Thread.sleep(1) }
                    return size
                }
            }
        }
        val audioManager = activity.getSystemService(AudioManager::class.java)
        controller.start()
        controller.startMicPassthrough()
        assertFalse(player.isPlaying)
        waitUntil { controller.micPassthroughActive.value && records.isNotEmpty() }
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        // A second start while passthrough is active adds no record. After 50 ms there is still
        // only one.
        controller.startMicPassthrough()
        Thread.sleep(50)
        assertEquals(1, records.size)

        controller.stopMicPassthrough()
        assertFalse(controller.micPassthroughActive.value)
        // Started again while the old loop is still in its read: the new loop runs on, and its
        // end still restores the mode from before the first start.
        controller.startMicPassthrough()
        waitUntil { controller.micPassthroughActive.value }
        Thread.sleep(100)
        assertTrue(controller.micPassthroughActive.value)
        controller.stopMicPassthrough()
        // The last stop returns the audio mode to normal.
        waitUntil { audioManager.mode == AudioManager.MODE_NORMAL }
    }
}
