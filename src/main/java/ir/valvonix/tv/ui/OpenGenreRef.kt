package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

/**
 * Exposes MainViewModel.openGenre as a two-argument callback; arity 2 and the signature string
 * must match openGenre.
 */
internal class OpenGenreRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function2<String, FilterOption, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
2,
viewModel,
MainViewModel::class.java,
"openGenre",
"openGenre(Ljava/lang/String;Lir/valvonix/tv/data/FilterOption;)V",
0) {
    override fun invoke(p1: String, p2: FilterOption) { (receiver as MainViewModel).openGenre(p1, p2) }
}
