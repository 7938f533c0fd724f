package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

/**
 * Exposes MainViewModel.openRow as a (HomeRow) -> Unit callback; arity 1 and signature must match.
 */
internal class OpenRowRef(private val receiver: MainViewModel) : (HomeRow) -> Unit {
    /**
     * receiver is the viewModel given to the constructor, so this cast holds.
     */
    override fun invoke(p1: HomeRow) { (receiver as MainViewModel).openRow(p1) }
}
