package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

/**
 * Exposes MainViewModel.openRow as a (HomeRow) -> Unit callback; arity 1 and signature must match.
 */
internal class OpenRowRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function1<HomeRow, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
1,
viewModel,
MainViewModel::class.java,
"openRow",
"openRow(Lir/valvonix/tv/data/HomeRow;)V",
0) {
    /**
     * receiver is the viewModel given to the constructor, so this cast holds.
     */
    override fun invoke(p1: HomeRow) { (receiver as MainViewModel).openRow(p1) }
}
