package ir.valvonix.tv.ui

/**
 * No-argument callback bound to the view model's dismissNotice, declared with arity zero.
 */
internal class DismissNoticeRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
0,
viewModel,
MainViewModel::class.java,
"dismissNotice",
"dismissNotice()V",
0) {
    override fun invoke() { (receiver as MainViewModel).dismissNotice() }
}
