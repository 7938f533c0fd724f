package ir.valvonix.tv.ui

import ir.valvonix.tv.data.TvTab

/**
 * Exposes MainViewModel.openTab as a (TvTab) -> Unit callback; arity and signature must match.
 */
internal class OpenTabRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function1<TvTab, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
1,
viewModel,
MainViewModel::class.java,
"openTab",
"openTab(Lir/valvonix/tv/data/TvTab;)V",
0) {
    override fun invoke(p1: TvTab) { (receiver as MainViewModel).openTab(p1) }
}
