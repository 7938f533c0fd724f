/*
 * Key function that ignores its item and always returns null.
 */
package ir.valvonix.tv.ui

internal object NullItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
