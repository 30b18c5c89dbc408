package se.renmera.billjudknapp

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The Android host's part: Robolectric's AudioTrack takes byte writes only, so a static track
 * written with 16-bit samples (the horn) never left "no static data". Takes them as a device does.
 */
@Implements(AudioTrack::class)
class StaticAudioTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
