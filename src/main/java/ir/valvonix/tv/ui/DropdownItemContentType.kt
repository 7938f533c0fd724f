/*
 * Turns an item-based contentType function into an index-based one by looking each index up in
 * items.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

private class DropdownItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<FilterOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
