/*
 * Turns an item-based key function into an index-based one; an index outside items throws.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

private class DropdownItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<FilterOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
