/*
 * Adapts an item-based content-type function to lookups by index into items.
 */
package ir.valvonix.tv.ui

internal class IndexedContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
