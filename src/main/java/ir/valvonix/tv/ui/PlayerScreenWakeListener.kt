/*
 * Keeps the screen awake only while the player is actually playing, letting it sleep otherwise.
 */
package ir.valvonix.tv.ui

import android.view.View

import androidx.media3.common.Player

internal class PlayerScreenWakeListener(private val rootView: View) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        rootView.keepScreenOn = isPlaying
    }
}
