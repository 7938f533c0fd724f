package ir.valvonix.tv.ui

/**
 * Callback taking a content id; the J in the signature means Long.
 */
internal class OpenDetailRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function1<Long, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
1,
viewModel,
MainViewModel::class.java,
"openDetail",
"openDetail(J)V",
0) {
    override fun invoke(p1: Long) { (receiver as MainViewModel).openDetail(p1) }
}
