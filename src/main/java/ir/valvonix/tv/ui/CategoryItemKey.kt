/*
 * Index-to-key adapter that takes the option at index and applies key to it.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

internal class CategoryItemKey(
    private val key: (FilterOption) -> Any?,
    private val items: List<FilterOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
