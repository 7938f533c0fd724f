/*
 * Key function that ignores its argument and always returns null.
 */
package ir.valvonix.tv.ui

object SearchScreenNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
