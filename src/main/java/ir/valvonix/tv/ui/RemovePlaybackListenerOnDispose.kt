/*
 * Removes the PlayerScreenErrorListener from the player on dispose, so it stops receiving that
 * player's callbacks.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RemovePlaybackListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: PlayerScreenErrorListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
