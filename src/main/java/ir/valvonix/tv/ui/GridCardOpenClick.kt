/*
 * Click handler that passes the captured card's id to the open callback.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class GridCardOpenClick(
    private val onOpen: (Long) -> Unit,
    private val card: ContentCard,
) : () -> Unit {
    override fun invoke() {
        onOpen(card.id)
    }
}
