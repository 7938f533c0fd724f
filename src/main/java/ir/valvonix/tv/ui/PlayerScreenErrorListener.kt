/*
 * Handles player errors and episode end for the player screen. On any error it stores a short
 * report in private preferences, keeps the furthest known position, counts the attempt, marks
 * playback suspended, stops the player and changes the retry nonce so a retry can follow. Starting
 * to play again resets the attempt count. When an episode ends with auto-next on, the next
 * selection is offered through the prompt state.
 */
package ir.valvonix.tv.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import ir.valvonix.tv.data.PlaybackSelection

internal class PlayerScreenErrorListener(private val player: ExoPlayer, private val context: Context, private val retryPositionState: MutableState<Long>, private val retryAttemptState: MutableState<Int>, private val networkSuspendedState: MutableState<Boolean>, private val retryNonceState: MutableState<Long>, private val request: PlayerRequest, private val qualityPriority: List<String>, private val autoNextEpisodeState: MutableState<Boolean>, private val selectionState: MutableState<PlaybackSelection?>, private val nextPromptState: MutableState<PlaybackSelection?>) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        runCatching {
            // The report is the error code name, then ": message" if not blank, then " |
            // cause=Type: message", cut to 700 characters; any failure here leaves the retry steps
            // below untouched.
            val details = buildString {
                append(error.errorCodeName)
                error.message?.takeIf(String::isNotBlank)?.let { append(": ").append(it) }
                error.cause?.let { cause ->
                    append(" | cause=")
                    append(cause::class.java.simpleName)
                    append(": ")
                    append(cause.message)
                }
            }.take(700)
            context.getSharedPreferences("ef_crash_report", Context.MODE_PRIVATE)
                .edit()
                .putString("last_player_error", details)
                .commit()
        }
        // coerceAtLeast stops the saved position from moving back, e.g. stored 90000 with the
        // player reporting 0 leaves 90000.
        retryPositionState.value =
            runCatching { player.currentPosition }
                .getOrDefault(retryPositionState.value)
                .coerceAtLeast(retryPositionState.value)
        // Capped at 30, so further errors leave the count at 30.
        retryAttemptState.value = (retryAttemptState.value + 1).coerceAtMost(30)
        networkSuspendedState.value = true
        player.playWhenReady = false
        player.stop()
        retryNonceState.value = System.nanoTime()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) retryAttemptState.value = 0
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && autoNextEpisodeState.value) {
            nextEpisodeSelection(
                selectionState.value ?: request.selection,
                qualityPriority,
            )?.let { next -> nextPromptState.value = next }
        }
    }
}
