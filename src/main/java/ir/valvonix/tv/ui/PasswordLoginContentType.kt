/*
 * Adapts a per-item content-type function to the index-based form that lazy lists take.
 */
package ir.valvonix.tv.ui

class PasswordLoginContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
