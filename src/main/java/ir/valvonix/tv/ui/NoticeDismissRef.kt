package ir.valvonix.tv.ui

/**
 * Also bound to dismissNotice, so invoking either reference performs the same dismissal.
 */
internal class NoticeDismissRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
0,
viewModel,
MainViewModel::class.java,
"dismissNotice",
"dismissNotice()V",
0) {
    override fun invoke() { (receiver as MainViewModel).dismissNotice() }
}
