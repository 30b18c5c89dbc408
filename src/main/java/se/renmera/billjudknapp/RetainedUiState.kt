/*
 * Holds a single immutable flag saying whether a reminder is shown at launch.
 */
package se.renmera.billjudknapp

data class RetainedUiState(
    val showReminderOnLaunch: Boolean,
)
