package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class RemovePositionListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: PositionSaveListener
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the listener so position saves stop once the effect is disposed.
        player.removeListener(listener)
    }
}
