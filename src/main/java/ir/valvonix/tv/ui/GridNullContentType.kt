/*
 * Content type function that gives null for every item, so all items share one type.
 */
package ir.valvonix.tv.ui

internal object GridNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
