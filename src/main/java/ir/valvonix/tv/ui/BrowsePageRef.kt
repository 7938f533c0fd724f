package ir.valvonix.tv.ui

internal class BrowsePageRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function1<Int, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
1,
viewModel,
MainViewModel::class.java,
"browsePage",
"browsePage(I)V",
0) {
    override fun invoke(p1: Int) { (receiver as MainViewModel).browsePage(p1) }
}
