/*
 * Adapts an item-based key function to lookups by index into items.
 */
package ir.valvonix.tv.ui

internal class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
