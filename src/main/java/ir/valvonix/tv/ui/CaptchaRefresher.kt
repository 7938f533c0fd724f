/*
 * Exposes MainViewModel.refreshCaptcha as a no-argument function value.
 */
package ir.valvonix.tv.ui

internal class CaptchaRefresher(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshCaptcha()
    }
}
