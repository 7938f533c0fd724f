/*
 * Global hooks that pass key events and background pauses to whichever player set them; an unset
 * hook does nothing.
 */
package ir.valvonix.tv.ui

import android.view.KeyEvent

object PlayerRemoteKeyBridge {
    @Volatile var handler: ((KeyEvent) -> Boolean)? = null
    @Volatile var pauseForBackground: (() -> Unit)? = null

    fun dispatch(event: KeyEvent): Boolean = handler?.invoke(event) == true

    fun pauseImmediately() {
        pauseForBackground?.invoke()
    }
}
