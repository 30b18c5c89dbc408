/*
 * Releases the activity's audio controller when the Compose effect that returned this result is
 * disposed.
 */
package se.renmera.billjudknapp

import androidx.compose.runtime.DisposableEffectResult

class AudioControllerDisposable(private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.audioController.release()
    }
}
