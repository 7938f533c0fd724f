/*
 * Forwards a page number to MainViewModel.browsePage as a plain function value.
 */
package ir.valvonix.tv.ui

internal class BrowsePageRef(private val receiver: MainViewModel) : (Int) -> Unit {
    override fun invoke(page: Int) { receiver.browsePage(page) }
}
