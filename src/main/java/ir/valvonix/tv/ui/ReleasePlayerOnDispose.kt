/*
 * On dispose, hands the player and the shared selection, progress and session state to
 * playerScreenPersist, then releases the ExoPlayer.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import ir.valvonix.tv.data.PlaybackSelection

internal class ReleasePlayerOnDispose(
    private val player: ExoPlayer,
    private val selection: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val request: PlayerRequest,
    private val progressTracker: PlaybackProgressTracker,
    private val sessionPositions: MutableMap<String, Long>,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKey: androidx.compose.runtime.MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        // Persisting comes first because playerScreenPersist is given the player; once release()
        // runs, the player must not be used again.
        playerScreenPersist(selection, request, progressTracker, player, sessionPositions, onSaveProgress, loadedProgressKey)
        player.release()
    }
}
