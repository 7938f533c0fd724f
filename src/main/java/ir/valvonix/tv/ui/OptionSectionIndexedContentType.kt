package ir.valvonix.tv.ui

/**
 * Gives null for every valid index, so all items share one content type.
 */
class OptionSectionIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item only so an invalid index still fails; no content type is set.
        items[index]
        return null
    }
}
