/*
 * Bundles a control's label, optional click and hold-start/hold-end callbacks, and an active flag.
 */
package se.renmera.billjudknapp

data class ControlSpec(
    val label: String,
    val onClick: (() -> Unit)? = null,
    val onHoldStart: (() -> Unit)? = null,
    val onHoldEnd: (() -> Unit)? = null,
    val active: Boolean = false
)
