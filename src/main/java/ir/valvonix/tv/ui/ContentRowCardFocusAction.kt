/*
 * Marks a card as active and then calls onSectionFocused, so that callback already sees the new
 * card in active.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.ContentCard

internal class ContentRowCardFocusAction(
    private val card: ContentCard,
    private val onSectionFocused: () -> Unit,
    private val active: MutableState<ContentCard>
) : () -> Unit {
    override fun invoke() {
        active.value = card
        onSectionFocused()
    }
}
