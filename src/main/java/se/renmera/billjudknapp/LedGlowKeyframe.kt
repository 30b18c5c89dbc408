/*
 * Pairs a millisecond timestamp with the glow levels that hold at that moment.
 */
package se.renmera.billjudknapp

data class LedGlowKeyframe(
    val timeMs: Int,
    val levels: List<Float>
)
