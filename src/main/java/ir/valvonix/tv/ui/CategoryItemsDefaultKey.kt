/*
 * Key function that returns null for every item, whatever the input.
 */
package ir.valvonix.tv.ui

private object CategoryItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
