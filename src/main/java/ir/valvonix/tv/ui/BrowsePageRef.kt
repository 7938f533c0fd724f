package ir.valvonix.tv.ui

internal class BrowsePageRef(private val receiver: MainViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) { (receiver as MainViewModel).browsePage(p1) }
}
