/*
 * Key function that returns null for every item it receives.
 */
package ir.valvonix.tv.ui

object PasswordLoginNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
