package ir.valvonix.tv.ui

/**
 * Four-argument callback; the signature order String, String, Float, String must match invoke's
 * parameters.
 */
internal class FilterBrowseRef(viewModel: MainViewModel) : kotlin.jvm.functions.Function4<String, String, Float, String, kotlin.Unit>, kotlin.jvm.internal.FunctionReferenceImpl(
4,
viewModel,
MainViewModel::class.java,
"filterBrowse",
"filterBrowse(Ljava/lang/String;Ljava/lang/String;FLjava/lang/String;)V",
0) {
    override fun invoke(p1: String, p2: String, p3: Float, p4: String) { (receiver as MainViewModel).filterBrowse(p1, p2, p3, p4) }
}
