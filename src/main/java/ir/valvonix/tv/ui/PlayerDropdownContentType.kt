package ir.valvonix.tv.ui

internal class PlayerDropdownContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only checks the index.
        items[index]
        // Every row gets the same null type.
        return null
    }
}
