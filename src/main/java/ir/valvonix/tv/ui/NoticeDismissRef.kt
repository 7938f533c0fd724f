/*
 * Wraps MainViewModel.dismissNotice as a no-argument callback, just as DismissNoticeRef does.
 */
package ir.valvonix.tv.ui

internal class NoticeDismissRef(private val receiver: MainViewModel) : () -> Unit {
    override fun invoke() { receiver.dismissNotice() }
}
