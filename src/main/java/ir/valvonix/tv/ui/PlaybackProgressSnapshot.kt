/*
 * Holds one captured playback position, duration, and completion flag.
 */
package ir.valvonix.tv.ui

data class PlaybackProgressSnapshot(
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean
)
