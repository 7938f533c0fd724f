/*
 * Exposes MainViewModel.setPasswordMode as a one-argument function value.
 */
package ir.valvonix.tv.ui

internal class PasswordModeSetter(private val receiver: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setPasswordMode(enabled)
    }
}
