/*
 * Builds each lazy row's key by passing index and item to the supplied function.
 */
package ir.valvonix.tv.ui

internal class PlayerDropdownItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return (key)(index, items[index])
    }
}
