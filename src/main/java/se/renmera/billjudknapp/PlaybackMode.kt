/*
 * Lists the playback modes, each pairing a persisted key with a display label and helper text that
 * describe how often the melody plays per press.
 */
package se.renmera.billjudknapp

enum class PlaybackMode(
    val storageKey: String,
    val displayName: String,
    val helperText: String,
) {
    SINGLE(
        storageKey = "single",
        displayName = "1 gång",
        helperText = "Spelar melodin en gång per tryck.",
    ),
    DOUBLE(
        storageKey = "double",
        displayName = "2 gånger",
        helperText = "Spelar melodin två gånger med ett kort mellanrum.",
    );

    companion object {
        /**
         * Matches the exact storage key; null or an unrecognised key gives SINGLE, so reading
         * never fails.
         */
        fun fromStorageKey(storageKey: String?): PlaybackMode {
            return entries.firstOrNull { it.storageKey == storageKey } ?: SINGLE
        }
    }
}
