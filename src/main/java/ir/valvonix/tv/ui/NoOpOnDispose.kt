/*
 * A disposal result whose dispose does nothing, for effects that need no cleanup.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
