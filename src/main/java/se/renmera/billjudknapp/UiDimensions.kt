package se.renmera.billjudknapp

/**
 * The volume steps the screen offers; AudioController clamps to the same 1..10.
 */
object UiDimensions {
    const val volumeMinLevel = 1
    const val volumeMaxLevel = 10
}
