/*
 * Gives a lazy list the key of the item at each index.
 */
package ir.valvonix.tv.ui

class PasswordLoginItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
