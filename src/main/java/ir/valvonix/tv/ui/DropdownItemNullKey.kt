/*
 * Ignores its argument and returns null; the Nothing? type admits no other result.
 */
package ir.valvonix.tv.ui

private object DropdownItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
