/*
 * Links connectivity to the player screen's retry state. When a network is lost and none is
 * usable, it saves the position, marks playback suspended and stops the player. When a network
 * reports internet and validation while suspended, it changes the nonce so the retry can start.
 */
package ir.valvonix.tv.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerNetworkCallback(private val rootView: View, private val context: Context, private val player: ExoPlayer, private val networkSuspended: MutableState<Boolean>, private val retryPosition: MutableState<Long>, private val retryNonce: MutableState<Long>) : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        // Connectivity callbacks arrive off the main thread, so player and state changes are
        // posted to the view's thread.
        rootView.post {
            // The suspended check makes repeated losses stop playback only once, and a loss while
            // another network is usable does nothing.
            if (!context.isNetworkUsable() && !networkSuspended.value) {
                retryPosition.value =
                    runCatching { player.currentPosition }.getOrDefault(retryPosition.value)
                networkSuspended.value = true
                player.playWhenReady = false
                player.stop()
                retryNonce.value = System.nanoTime()
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            rootView.post {
                if (networkSuspended.value) {
                    retryNonce.value = System.nanoTime()
                }
            }
        }
    }
}
