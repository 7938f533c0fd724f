/*
 * Turns a list index into a key built from that index and its item.
 */
package ir.valvonix.tv.ui

class OptionSectionIndexedKey<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
