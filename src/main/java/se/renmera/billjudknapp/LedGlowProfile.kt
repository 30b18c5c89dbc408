/*
 * Maps a playback position onto a keyframed timeline and linearly blends ten level values between
 * the two keyframes that surround it.
 */
package se.renmera.billjudknapp

import androidx.compose.ui.util.lerp

data class LedGlowProfile(
    val totalDurationMs: Int,
    val keyframes: List<LedGlowKeyframe>
) {
    fun frameAt(positionMs: Int, actualDurationMs: Int): List<Float> {
        if (keyframes.isEmpty()) return List(10) { 0f }
        val safeDuration = actualDurationMs.coerceAtLeast(1)
        val progress = (positionMs.toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
        // The position is scaled by the real duration: 500 ms into a 1000 ms run with
        // totalDurationMs 2000 targets 1000 ms.
        val targetMs = (totalDurationMs * progress).toFloat()
        // This search depends on the keyframes being sorted by ascending timeMs.
        val nextIndex = keyframes.indexOfFirst { it.timeMs >= targetMs }
        // An index of -1 means the target lies past every keyframe, and 0 means it lies at or
        // before the first, so the nearer end's levels are returned unchanged.
        if (nextIndex <= 0) {
            return if (nextIndex < 0) keyframes.last().levels else keyframes.first().levels
        }

        val previous = keyframes[nextIndex - 1]
        val next = keyframes[nextIndex]
        val spanMs = (next.timeMs - previous.timeMs).coerceAtLeast(1)
        val localProgress = ((targetMs - previous.timeMs) / spanMs).coerceIn(0f, 1f)
        // Each keyframe needs at least ten levels; halfway between 0.2 and 0.6 gives 0.4.
        return List(10) { index ->
            lerp(previous.levels[index], next.levels[index], localProgress)
        }
    }
}
