/*
 * Removes the PlayerScreenPlaybackListener from the player on dispose, so it stops receiving that
 * player's callbacks.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RemovePositionListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: PlayerScreenPlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
