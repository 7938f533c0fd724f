/*
 * Passes a post id to MainViewModel.openDetail as a function value.
 */
package ir.valvonix.tv.ui

internal class OpenDetailRef(private val receiver: MainViewModel) : (Long) -> Unit {
    override fun invoke(postId: Long) { receiver.openDetail(postId) }
}
