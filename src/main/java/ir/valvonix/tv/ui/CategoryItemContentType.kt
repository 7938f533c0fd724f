/*
 * Adapts a per-option contentType function to the index-based form a lazy grid expects by looking
 * up items[index].
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

internal class CategoryItemContentType(
    private val contentType: (FilterOption) -> Any?,
    private val items: List<FilterOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
