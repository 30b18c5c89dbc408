/*
 * Checks that LedGlowProfile.frameAt rescales played time onto the profile's length, holds the end
 * keyframes, interpolates between keyframes, and gives an all-dark frame when there are no
 * keyframes.
 */
package se.renmera.billjudknapp

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class LedGlowProfileTest {
    private fun assertFrame(expected: List<Float>, actual: List<Float>) =
        assertArrayEquals(expected.toFloatArray(), actual.toFloatArray(), 1e-6f)

    @Test
    fun frameAtHoldsTheEndsInterpolatesBetweenKeyframesAndIsDarkWhenEmpty() {
        val ramp = List(10) { it / 10f }
        val full = List(10) { 1f }
        // Played position is rescaled onto the profile's 4000 ms: 1000 ms of playback spans it all.
        val profile = LedGlowProfile(4000, listOf(LedGlowKeyframe(1000, ramp), LedGlowKeyframe(3000, full)))
        // 100 of 1000 ms maps to 400 of 4000, before the first keyframe, so ramp holds. 500 maps
        // to 2000, midway between the keyframes, which gives the averages. 900 maps to 3600, past
        // the last keyframe.
        assertFrame(ramp, profile.frameAt(100, 1000))
        assertFrame(List(10) { (ramp[it] + 1f) / 2f }, profile.frameAt(500, 1000))
        assertFrame(full, profile.frameAt(900, 1000))
        assertFrame(List(10) { 0f }, LedGlowProfile(4000, emptyList()).frameAt(500, 1000))
    }
}
