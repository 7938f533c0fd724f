/*
 * Gives every row card the null content type; the items[index] lookup still throws for an
 * out-of-range index.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class ContentRowItemContentType(
    private val items: List<ContentCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
