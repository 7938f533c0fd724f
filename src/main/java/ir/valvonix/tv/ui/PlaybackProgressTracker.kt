/*
 * Clamps player positions into snapshots and remembers, per key, which items finished and which
 * already had a replay start saved.
 */
package ir.valvonix.tv.ui

class PlaybackProgressTracker {
    private val replayStarts = mutableSetOf<String>()
    private val completedKeys = mutableSetOf<String>()

    /**
     * True only once per key, and only when resetId is not blank.
     */
    fun shouldSaveReplayStart(key: String, resetId: String): Boolean =
        resetId.isNotBlank() && replayStarts.add(key)

    fun isCompleted(key: String): Boolean = key in completedKeys

    fun capture(
        key: String,
        positionMs: Long,
        durationMs: Long,
        ended: Boolean = false
    ): PlaybackProgressSnapshot? {
        if (durationMs <= 0) return null
        val boundedPosition = positionMs.coerceIn(0, durationMs)
        // At 95% (for example 57,000 of 60,000 ms) or on end, the key stays completed, so later
        // captures report the full duration.
        if (ended || boundedPosition.toDouble() / durationMs.toDouble() >= .95) {
            completedKeys.add(key)
        }
        val completed = isCompleted(key)
        return PlaybackProgressSnapshot(
            if (completed) durationMs else boundedPosition,
            durationMs,
            completed
        )
    }
}
