/*
 * Focus callback that stores the card as active in the shared state first, then calls
 * onSectionFocused.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.ContentCard

internal class FocusContentCard(
  private val card: ContentCard,
  private val onSectionFocused: () -> Unit,
  private val active: MutableState<ContentCard?>,
) : () -> Unit {
  override fun invoke() {
    active.value = card
    onSectionFocused()
  }
}
