package ir.valvonix.tv.ui

/**
 * Four-argument callback; the signature order String, String, Float, String must match invoke's
 * parameters.
 */
internal class FilterBrowseRef(private val receiver: MainViewModel) : (String, String, Float, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Float, p4: String) { (receiver as MainViewModel).filterBrowse(p1, p2, p3, p4) }
}
