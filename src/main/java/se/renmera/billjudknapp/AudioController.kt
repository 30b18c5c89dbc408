/*
 * Plays a bundled sound clip through a MediaPlayer, a synthesized horn through a static
 * AudioTrack, and a live microphone-to-speaker loop on its own thread, and publishes LED glow
 * levels and a passthrough flag as StateFlows. Public calls change shared fields that main-thread
 * Handler callbacks also read: the LED frame runnable, the delayed second pass and the volume
 * animator. Starting the clip or the horn stops the mic loop, and starting the mic loop pauses and
 * rewinds the clip. Volume comes from currentLevel and boostEnabled through levelToGain and is
 * ramped only while the clip plays. release frees the player and horn track.
 */
package se.renmera.billjudknapp

import android.animation.ValueAnimator
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds at most one MediaPlayer, for the current preset, built lazily by ensurePlayer and rebuilt
 * when the preset changes.
 */
class AudioController(
    private val activity: ComponentActivity
) {
    private var mediaPlayer: MediaPlayer? = null
    private var hornTrack: AudioTrack? = null
    private var volumeAnimator: ValueAnimator? = null
    private val audioManager = activity.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ten glow values; an all-zero list of the same size is published whenever the glow is
     * cleared.
     */
    private val _ledGlowLevels = MutableStateFlow(List(10) { 0f })
    private val _micPassthroughActive = MutableStateFlow(false)
    @Volatile
    private var micLoopRunning = false
    private var micThread: Thread? = null
    /**
     * Saved just before switching to communication mode and restored in the mic thread's finally
     * block.
     */
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL

    val ledGlowLevels: StateFlow<List<Float>> = _ledGlowLevels.asStateFlow()
    val micPassthroughActive: StateFlow<Boolean> = _micPassthroughActive.asStateFlow()

    private var currentLevel = MainActivity.DEFAULT_VOLUME_LEVEL
    private var boostEnabled = false
    private var soundPreset = SoundPreset.CURRENT
    private var playbackMode = PlaybackMode.SINGLE
    /**
     * True while a DOUBLE playback still owes its second pass; the completion listener checks it.
     */
    private var pendingReplay = false
    private var ledMusicGlowEnabled = false
    /**
     * The gain last sent to the player, used as the starting point of the next volume ramp.
     */
    private var appliedGain: Float = levelToGain(currentLevel)

    // Drives the LED glow from the playback position while the sound plays.
    private val ledSequenceRunnable = object : Runnable {
        override fun run() {
            // Lets a frame already queued end quietly after stopLedSequence or after the glow is
            // switched off.
            if (!ledSequenceRunning || !ledMusicGlowEnabled) return
            val player = mediaPlayer
            if (player == null || !player.isPlaying) {
                stopLedSequence()
                updateLedGlowLevels(List(10) { 0f })
                return
            }

            val profile = soundPreset.getLedProfile()
            // A non-positive reported duration falls back to the preset profile's own length.
            val totalDurationMs = player.duration.takeIf { it > 0 } ?: profile.totalDurationMs
            val currentPositionMs = player.currentPosition.coerceAtLeast(0)
            updateLedGlowLevels(profile.frameAt(currentPositionMs, totalDurationMs))
            // Reposts itself every 33 ms, about 30 frames per second, until playback ends.
            handler.postDelayed(this, LED_GLOW_FRAME_MS)
        }
    }
    private var ledSequenceRunning = false

    /**
     * Restarts only when the clip is not already playing, so a press during playback does nothing;
     * ensurePlayer also reapplies the current volume.
     */
    fun start() {
        stopMicPassthrough()
        ensurePlayer()
        requestFocus()
        mediaPlayer?.let { player ->
            if (!player.isPlaying) {
                // This clears every handler callback, including a queued LED frame, which is why
                // the LED sequence is started again below.
                cancelPendingReplay()
                // In DOUBLE mode the completion listener sees this flag and schedules one more
                // pass.
                pendingReplay = playbackMode == PlaybackMode.DOUBLE
                player.seekTo(0)
                startLedSequenceIfNeeded()
                player.start()
            }
        }
    }

    /**
     * The glow is cleared even if nothing was playing; pause and rewind happen only during
     * playback.
     */
    fun stop() {
        stopMicPassthrough()
        cancelPendingReplay()
        stopLedSequence()
        updateLedGlowLevels(List(10) { 0f })
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                player.seekTo(0)
            }
        }
        abandonFocus()
    }

    /**
     * Clamps the level to the UI range, then ramps only if audible; otherwise the gain is set at
     * once.
     */
    fun setVolumeLevel(level: Int) {
        currentLevel = level.coerceIn(UiDimensions.volumeMinLevel, UiDimensions.volumeMaxLevel)
        val targetGain = levelToGain(currentLevel)
        val isPlaying = mediaPlayer?.isPlaying == true
        applyGain(targetGain, animate = isPlaying)
    }

    fun setBoostEnabled(enabled: Boolean) {
        boostEnabled = enabled
        val targetGain = levelToGain(currentLevel)
        val isPlaying = mediaPlayer?.isPlaying == true
        applyGain(targetGain, animate = isPlaying)
    }

    fun setSoundPreset(preset: SoundPreset) {
        // An unavailable preset falls back to CURRENT, and choosing the preset already in use
        // returns without rebuilding.
        val resolvedPreset = if (preset.isAvailable) preset else SoundPreset.CURRENT
        if (soundPreset == resolvedPreset) return

        val wasPlaying = mediaPlayer?.isPlaying == true
        cancelPendingReplay()
        soundPreset = resolvedPreset
        // The old player is released and rebuilt for the new resource; playback restarts from the
        // beginning only if it was running.
        mediaPlayer?.release()
        mediaPlayer = null
        ensurePlayer()

        if (wasPlaying) {
            start()
        }
    }

    fun setPlaybackMode(mode: PlaybackMode) {
        playbackMode = mode
        // Leaving DOUBLE drops any queued second pass; since that also removes the LED frame, the
        // sequence is restarted if the clip is still playing.
        if (mode == PlaybackMode.SINGLE) {
            cancelPendingReplay()
            if (mediaPlayer?.isPlaying == true) startLedSequenceIfNeeded()
        }
    }

    fun setLedMusicGlowEnabled(enabled: Boolean) {
        ledMusicGlowEnabled = enabled
        val player = mediaPlayer

        if (!enabled) {
            stopLedSequence()
            updateLedGlowLevels(List(10) { 0f })
            return
        }

        if (player?.isPlaying == true) {
            startLedSequenceIfNeeded()
        }
    }

    /**
     * Reuses one static track: pause, flush and reloadStaticData rewind it, so each press plays
     * from the start even mid-horn, at a fixed gain unrelated to the volume level.
     */
    fun playHorn() {
        stopMicPassthrough()
        requestFocus()
        ensureHornTrack()
        hornTrack?.apply {
            pause()
            flush()
            reloadStaticData()
            setVolume(HORN_FIXED_GAIN)
            play()
        }
    }

    fun startMicPassthrough() {
        // Prevents a second loop; a stop request clears this flag at once, so a restart can follow
        // right away.
        if (micLoopRunning) return
        // A stopped loop may still be in its read; its cleanup ends before the mode is saved again.
        micThread?.join()
        cancelPendingReplay()
        stopLedSequence()
        updateLedGlowLevels(List(10) { 0f })
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                player.seekTo(0)
            }
        }
        requestFocus()
        // Saved before the mode change so the finally block can put it back.
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Set before the thread starts so the loop condition already holds at its first check.
        micLoopRunning = true

        micThread = thread(
            name = "signaldosa-mic",
            start = true
        ) {
            val sampleRate = MIC_SAMPLE_RATE
            val channelIn = AudioFormat.CHANNEL_IN_MONO
            val channelOut = AudioFormat.CHANNEL_OUT_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            val minCaptureBuffer = AudioRecord.getMinBufferSize(sampleRate, channelIn, encoding)
            val minPlaybackBuffer = AudioTrack.getMinBufferSize(sampleRate, channelOut, encoding)
            // Takes the largest of the two platform minimums and 4096 bytes; 4096 bytes is 2048
            // 16-bit samples, 128 ms at 16 kHz.
            val bufferSize = max(minCaptureBuffer, maxOf(minPlaybackBuffer, MIC_BUFFER_BYTES))

            val recorder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelIn)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .build()

            // Prefers a built-in input when one is found; otherwise the recorder keeps default
            // routing.
            resolveBuiltInMic()?.let { builtInMic ->
                recorder.setPreferredDevice(builtInMic)
            }

            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelOut)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferSize)
                .build()

            val buffer = ByteArray(bufferSize)

            try {
                recorder.startRecording()
                track.play()
                track.setVolume(MIC_FIXED_GAIN)
                // Raised only after recording and playback have started, so the flag means audio
                // is flowing.
                _micPassthroughActive.value = true

                // Copy microphone input straight to the speaker until stopped.
                while (micLoopRunning) {
                    // The read blocks, so the loop sees a stop request only after it returns;
                    // negative results are error codes and are skipped.
                    val bytesRead = recorder.read(buffer, 0, buffer.size)
                    if (bytesRead > 0) {
                        track.write(buffer, 0, bytesRead)
                    }
                }
            } catch (ignored: Exception) {
                // Capture or playback failed; the cleanup below still runs.
            } finally {
                // Runs on the mic thread; stop and pause are wrapped so a failure there still lets
                // both objects be released and the audio mode be restored.
                _micPassthroughActive.value = false
                runCatching { recorder.stop() }
                recorder.release()
                runCatching { track.pause() }
                track.release()
                audioManager.mode = previousAudioMode
                micLoopRunning = false
            }
        }
    }

    /**
     * Only signals the loop and does not wait for it; the thread finishes its cleanup later, which
     * is why startMicPassthrough joins it first.
     */
    fun stopMicPassthrough() {
        micLoopRunning = false
        micThread?.interrupt()
        _micPassthroughActive.value = false
    }

    /**
     * Tears down every source and callback; the player and horn track are built again if used
     * afterwards.
     */
    fun release() {
        stopMicPassthrough()
        cancelPendingReplay()
        stopLedSequence()
        updateLedGlowLevels(List(10) { 0f })
        volumeAnimator?.cancel()
        volumeAnimator = null
        mediaPlayer?.release()
        mediaPlayer = null
        hornTrack?.release()
        hornTrack = null
        abandonFocus()
    }

    /**
     * An existing player only has its volume refreshed; otherwise a prepared player is made from
     * the preset's resource or the default sound.
     */
    private fun ensurePlayer() {
        if (mediaPlayer != null) {
            setVolumeLevel(currentLevel)
            return
        }

        mediaPlayer = createPreparedPlayer(soundPreset.soundResId ?: R.raw.signal_sound)

        applyGain(levelToGain(currentLevel), animate = false)
    }

    /**
     * Waits 180 ms between passes and checks the player, mode and playing state again when it
     * fires, as any of them may have changed.
     */
    private fun scheduleSecondPass() {
        cancelPendingReplay()

        handler.postDelayed({
            val player = mediaPlayer ?: return@postDelayed
            if (playbackMode != PlaybackMode.DOUBLE) return@postDelayed
            if (player.isPlaying) return@postDelayed

            pendingReplay = false
            player.seekTo(0)
            startLedSequenceIfNeeded()
            player.start()
        }, 180L)
    }

    /**
     * removeCallbacksAndMessages(null) empties the whole handler, LED frames included, so callers
     * restart the LED sequence themselves when needed.
     */
    private fun cancelPendingReplay() {
        pendingReplay = false
        handler.removeCallbacksAndMessages(null)
    }

    @Suppress("DEPRECATION")
    private fun requestFocus() {
        // Uses the deprecated call with a null listener, so focus losses are not reported back to
        // this class.
        audioManager.requestAudioFocus(
            null,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    @Suppress("DEPRECATION")
    private fun abandonFocus() {
        audioManager.abandonAudioFocus(null)
    }

    // Maps the 1..10 level onto a decibel curve and converts it to a linear gain.
    private fun levelToGain(level: Int): Float {
        // Level 1 or below gets a fixed floor gain of 0.03, or 0.05 with boost.
        if (level <= 1) return if (boostEnabled) 0.05f else 0.03f

        // For level 5 without boost: normalized 4/9 ≈ 0.444, curved ≈ 0.759, attenuation ≈ 22.8
        // dB, total ≈ -7.2 dB, gain ≈ 0.435; level 10 gives 0 dB and gain 1.0 in both modes.
        val normalized = (level - 1) / 9.0
        val curved = normalized.pow(if (boostEnabled) 0.28 else 0.34)
        val maxDrop = if (boostEnabled) -26.0 else -30.0
        val attenuationDb = -maxDrop * curved
        return 10.0.pow((attenuationDb + maxDrop) / 20.0).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Without a player the gain is only recorded, and ensurePlayer applies it when the player is
     * built.
     */
    private fun applyGain(targetGain: Float, animate: Boolean) {
        val player = mediaPlayer ?: run {
            appliedGain = targetGain
            return
        }

        // Cancelling first keeps two ramps from fighting; a cancelled ramp leaves appliedGain at
        // its last value, so the next one starts there.
        volumeAnimator?.cancel()

        if (!animate) {
            appliedGain = targetGain
            player.setVolume(targetGain, targetGain)
            return
        }

        // A 90 ms ramp from the last applied gain to the target.
        volumeAnimator = ValueAnimator.ofFloat(appliedGain, targetGain).apply {
            duration = 90
            addUpdateListener { animator ->
                val gainValue = animator.animatedValue as Float
                appliedGain = gainValue
                player.setVolume(gainValue, gainValue)
            }
            start()
        }
    }

    private fun startLedSequenceIfNeeded() {
        if (!ledMusicGlowEnabled) return

        // Stopping first keeps only one self-posting chain of frames running.
        stopLedSequence()
        ledSequenceRunning = true
        handler.post(ledSequenceRunnable)
    }

    private fun stopLedSequence() {
        ledSequenceRunning = false
        handler.removeCallbacks(ledSequenceRunnable)
    }

    private fun updateLedGlowLevels(levels: List<Float>) {
        _ledGlowLevels.value = levels
    }

    /**
     * Throws IllegalStateException if the resource cannot be opened or prepared, releasing the
     * player first; the file descriptor is closed by use once the data source is set.
     */
    private fun createPreparedPlayer(soundResId: Int): MediaPlayer {
        val afd = activity.resources.openRawResourceFd(soundResId)
            ?: error("Unable to open sound resource")

        return MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            isLooping = false
            // If a second pass is owed it is scheduled; otherwise the glow is cleared and the clip
            // rewound for the next start.
            setOnCompletionListener { player ->
                if (pendingReplay && playbackMode == PlaybackMode.DOUBLE) {
                    scheduleSecondPass()
                } else {
                    pendingReplay = false
                    stopLedSequence()
                    updateLedGlowLevels(List(10) { 0f })
                    player.seekTo(0)
                }
            }

            try {
                afd.use {
                    setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                prepare()
            } catch (ioe: IOException) {
                release()
                throw IllegalStateException("Could not prepare audio resource", ioe)
            }
        }
    }

    /**
     * Built once and kept until release.
     */
    private fun ensureHornTrack() {
        if (hornTrack != null) return

        val samples = buildHornSamples()
        hornTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(HORN_SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
            .build()
            .also { track ->
                track.write(samples, 0, samples.size)
                track.setVolume(HORN_FIXED_GAIN)
            }
    }

    // Synthesizes a short three-tone horn with attack and release ramps.
    private fun buildHornSamples(): ShortArray {
        // 22,050 samples per second for 420 ms gives 9,261 samples.
        val totalSamples = HORN_SAMPLE_RATE * HORN_DURATION_MS / 1000
        val samples = ShortArray(totalSamples)

        for (i in 0 until totalSamples) {
            val t = i / HORN_SAMPLE_RATE.toDouble()
            val progress = i.toFloat() / totalSamples
            // Attack ramps up over the first 12 % (about 50 ms) and release ramps down over the
            // last 18 % (about 76 ms); the smaller of the two shapes each sample.
            val attack = (progress / 0.12f).coerceIn(0f, 1f)
            val release = ((1f - progress) / 0.18f).coerceIn(0f, 1f)
            val envelope = minOf(attack, release)

            val tone =
                sin(2f * PI * 470f * t) * 0.56 +
                    sin(2f * PI * 620f * t) * 0.30 +
                    sin(2f * PI * 720f * t) * 0.12

            // The three partial amplitudes sum to 0.98, so the peak is about 32767 × 0.28 × 0.98 ≈
            // 8,990, well within the 16-bit range.
            val sampleValue = (envelope * tone * 32767.0 * 0.28).toInt()
            samples[i] = sampleValue.toShort()
        }

        return samples
    }

    /**
     * Returns the first built-in microphone; failing that, a telephony input; null if neither
     * exists.
     */
    private fun resolveBuiltInMic(): AudioDeviceInfo? {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        return devices.firstOrNull { device ->
            device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        } ?: devices.firstOrNull { device ->
            device.type == AudioDeviceInfo.TYPE_TELEPHONY || device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        }
    }

    /**
     * Both fixed gains are 0.20, and the 33 ms LED frame gives about 30 updates per second.
     */
    companion object {
        private const val HORN_SAMPLE_RATE = 22_050
        private const val HORN_DURATION_MS = 420
        private const val HORN_FIXED_GAIN = 0.20f
        private const val MIC_SAMPLE_RATE = 16_000
        private const val MIC_BUFFER_BYTES = 4096
        private const val MIC_FIXED_GAIN = 0.20f
        private const val LED_GLOW_FRAME_MS = 33L
    }
}
