/*
 * Detaches a LifecycleEventObserver from its owner's lifecycle on dispose, so it gets no further
 * lifecycle events.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class RemoveLifecycleObserverOnDispose(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
