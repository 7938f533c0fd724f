/*
 * Turns a key function of index and card into an index-only key for the lazy row, reading the card
 * from items.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class ContentRowItemKey(
    private val key: (Int, ContentCard) -> Any,
    private val items: List<ContentCard>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
