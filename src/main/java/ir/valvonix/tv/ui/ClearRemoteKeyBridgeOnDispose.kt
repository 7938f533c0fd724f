/*
 * Clears both PlayerRemoteKeyBridge hooks, handler and pauseForBackground, when the owning Compose
 * effect leaves composition.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ClearRemoteKeyBridgeOnDispose : DisposableEffectResult {
    override fun dispose() {
        PlayerRemoteKeyBridge.handler = null
        PlayerRemoteKeyBridge.pauseForBackground = null
    }
}
