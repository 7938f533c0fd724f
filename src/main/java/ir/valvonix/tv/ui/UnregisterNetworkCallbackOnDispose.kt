/*
 * Unregisters a network callback when the effect is disposed. It allows for a null
 * ConnectivityManager and lets no exception escape.
 */
package ir.valvonix.tv.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class UnregisterNetworkCallbackOnDispose(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager?,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered. runCatching absorbs that and any other Throwable, so dispose itself never
        // throws.
        runCatching {
            manager?.unregisterNetworkCallback(callback)
        }
    }
}
