/*
 * Undoes a keep-screen-on effect on dispose: it detaches the wake listener from the player, then
 * turns off keepScreenOn on the root view.
 */
package ir.valvonix.tv.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class KeepScreenOnDispose(
    private val player: ExoPlayer,
    private val wakeListener: PlayerScreenWakeListener,
    private val rootView: View
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(wakeListener)
        rootView.keepScreenOn = false
    }
}
