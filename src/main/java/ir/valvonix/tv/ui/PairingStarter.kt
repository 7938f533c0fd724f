/*
 * Exposes MainViewModel.startPairing as a no-argument function value.
 */
package ir.valvonix.tv.ui

internal class PairingStarter(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.startPairing()
    }
}
