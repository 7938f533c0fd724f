/*
 * Holds one saved playback position for a post, with season, episode, version and completion
 * state.
 */
package ir.valvonix.tv.data

data class WatchProgress(
    val postId: Long,
    val itemType: String,
    val seasonNo: Int,
    val episodeNo: Int,
    val versionNo: Int,
    val positionMs: Long,
    val durationMs: Long,
    val percent: Float,
    val completed: Boolean,
    val episodeKey: String = "",
)
