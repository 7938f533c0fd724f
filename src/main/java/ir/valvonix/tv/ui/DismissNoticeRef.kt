/*
 * Wraps MainViewModel.dismissNotice as a no-argument function that callers can pass around.
 */
package ir.valvonix.tv.ui

internal class DismissNoticeRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() { receiver.dismissNotice() }
}
