/*
 * Click action for a card in a home row: a row keyed "continue" passes the whole card to
 * onContinue, and any other row passes only its id to onOpen.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow

internal class ContinueOrOpenCard(
  private val row: HomeRow,
  private val onContinue: (ContentCard) -> Unit,
  private val card: ContentCard,
  private val onOpen: (Long) -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (row.key == "continue") onContinue(card) else onOpen(card.id)
  }
}
