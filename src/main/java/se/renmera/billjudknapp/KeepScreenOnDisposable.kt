/*
 * When its Compose effect is disposed, sets the view's keep-screen-on flag back to the value saved
 * earlier.
 */
package se.renmera.billjudknapp

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View, private val previousKeepScreenOn: Boolean) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previousKeepScreenOn
    }
}
