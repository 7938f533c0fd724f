/*
 * Maps a list index to its item's key by applying key to items[index]; indexes outside the list
 * throw.
 */
package ir.valvonix.tv.ui

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
