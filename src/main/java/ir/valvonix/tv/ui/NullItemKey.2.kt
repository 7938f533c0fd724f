package ir.valvonix.tv.ui

/**
 * Returns null for every item, whatever its value.
 */
class NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
