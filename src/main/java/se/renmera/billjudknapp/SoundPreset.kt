/*
 * Lists the selectable sounds, each with a persisted key, a label, an optional raw sound resource
 * and a helper note.
 */
package se.renmera.billjudknapp

enum class SoundPreset(
    val storageKey: String,
    val displayName: String,
    val soundResId: Int?,
    val helperText: String,
) {
    CURRENT(
        storageKey = "current",
        displayName = "Renmera NS",
        soundResId = R.raw.signal_sound,
        helperText = "(Lägre volym)",
    ),
    OLD_SCHOOL(
        storageKey = "old_school",
        displayName = "Renmera OS",
        soundResId = R.raw.renmera_old_school,
        helperText = "(Nils Edition)",
    );

    /**
     * True only when a resource is set; both presets here set one.
     */
    val isAvailable: Boolean
        get() = soundResId != null

    companion object {
        /**
         * Null or an unrecognised key gives CURRENT.
         */
        fun fromStorageKey(storageKey: String?): SoundPreset {
            return entries.firstOrNull { it.storageKey == storageKey } ?: CURRENT
        }
    }
}
