/*
 * Click action that passes the captured card's id to the open callback.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class SearchScreenOpenCard(
    private val onOpen: (Long) -> Unit,
    private val card: ContentCard,
) : () -> Unit {
    override fun invoke() = onOpen(card.id)
}
