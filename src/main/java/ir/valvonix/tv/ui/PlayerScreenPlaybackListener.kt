/*
 * Saves watch progress through playerScreenPersist at three moments: when the player is set not to
 * play, when playback ends (passing true as the final argument), and when it becomes ready with a
 * known duration and the tracker says the replay start should be saved. The live selection is
 * used, falling back to the request's selection when none is set.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import ir.valvonix.tv.data.PlaybackSelection

internal class PlayerScreenPlaybackListener(private val selectionState: MutableState<PlaybackSelection?>, private val request: PlayerRequest, private val progressTracker: PlaybackProgressTracker, private val player: ExoPlayer, private val sessionPositions: MutableMap<String, Long>, private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit, private val loadedProgressKeyState: MutableState<String?>) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!playWhenReady) {
            playerScreenPersist(
                selectionState,
                request,
                progressTracker,
                player,
                sessionPositions,
                onSaveProgress,
                loadedProgressKeyState,
            )
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            playerScreenPersist(
                selectionState,
                request,
                progressTracker,
                player,
                sessionPositions,
                onSaveProgress,
                loadedProgressKeyState,
                true,
            )
        }
        // Media3 reports an unknown duration as a negative value, so this skips the replay-start
        // check until the length is known, e.g. for a stream still resolving.
        if (playbackState == Player.STATE_READY && player.duration > 0) {
            val current = selectionState.value ?: request.selection
            if (progressTracker.shouldSaveReplayStart(
                    current.playerScreenProgressKey(),
                    current.progressResetId,
                )
            ) {
                playerScreenPersist(
                    selectionState,
                    request,
                    progressTracker,
                    player,
                    sessionPositions,
                    onSaveProgress,
                    loadedProgressKeyState,
                )
            }
        }
    }
}
