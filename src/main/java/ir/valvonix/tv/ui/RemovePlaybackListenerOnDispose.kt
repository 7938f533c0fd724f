package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class RemovePlaybackListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: PlaybackStateListener
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the listener so playback state callbacks stop once the effect is disposed.
        player.removeListener(listener)
    }
}
