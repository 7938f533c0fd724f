/*
 * Click action that opens the captured card by passing its id to onOpen.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class OpenContentCard(private val onOpen: (Long) -> Unit, private val card: ContentCard) :
  () -> Unit {
  override fun invoke() {
    onOpen(card.id)
  }
}
