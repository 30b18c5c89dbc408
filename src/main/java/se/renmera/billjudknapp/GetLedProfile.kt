package se.renmera.billjudknapp

/**
 * The ten LEDs' glow over one pass of the preset's sound: CURRENT sweeps a light from the left end
 * to the right and back, OLD_SCHOOL flashes the two halves in turn.
 */
fun SoundPreset.getLedProfile(): LedGlowProfile = when (this) {
    SoundPreset.CURRENT -> LedGlowProfile(
        totalDurationMs = 1000,
        keyframes = listOf(
            LedGlowKeyframe(0, listOf(1f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
            LedGlowKeyframe(250, listOf(0f, 0f, 0f, 0.5f, 1f, 1f, 0.5f, 0f, 0f, 0f)),
            LedGlowKeyframe(500, listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.5f, 1f)),
            LedGlowKeyframe(750, listOf(0f, 0f, 0f, 0.5f, 1f, 1f, 0.5f, 0f, 0f, 0f)),
            LedGlowKeyframe(1000, listOf(1f, 0.5f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
        )
    )
    SoundPreset.OLD_SCHOOL -> LedGlowProfile(
        totalDurationMs = 1000,
        keyframes = listOf(
            LedGlowKeyframe(0, listOf(1f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f)),
            LedGlowKeyframe(250, listOf(0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 1f)),
            LedGlowKeyframe(500, listOf(1f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f)),
            LedGlowKeyframe(750, listOf(0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 1f)),
            LedGlowKeyframe(1000, listOf(0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f)),
        )
    )
}
