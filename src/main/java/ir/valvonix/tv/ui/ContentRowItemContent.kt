/*
 * Renders one card of a horizontal content row inside a lazy list, choosing a landscape or poster
 * card by landscapeUpdates. It wires focus so the row's first card can be targeted from outside
 * and up/down jump to neighbouring rows, and builds remembered click and focus actions for each
 * card.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow

internal class ContentRowItemContent(
    private val items: List<ContentCard>,
    private val firstItemRequester: FocusRequester,
    private val previousRowRequester: FocusRequester?,
    private val nextRowRequester: FocusRequester?,
    private val landscapeUpdates: Boolean,
    private val onOpen: (Long) -> Unit,
    private val active: MutableState<ContentCard>,
    private val onSectionFocused: () -> Unit,
    private val row: HomeRow,
    private val onContinue: (ContentCard) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException for an index outside items, so the caller must pass
        // indices from this same list.
        val card = items[index]
        // Only index 0 gets firstItemRequester, so requesting focus on it lands on the row's first
        // card; other cards attach no requester.
        val itemModifier = Modifier
            .then(if (index == 0) Modifier.focusRequester(firstItemRequester) else Modifier)
            .focusProperties(
                remember(previousRowRequester, nextRowRequester) {
                    // Remembered per requester pair, so the same focus-property object is reused
                    // across recompositions until a neighbouring row's requester changes.
                    ContentRowItemFocusProperties(previousRowRequester, nextRowRequester)
                }
            )

        // Landscape cards open through OpenContentCard with the card alone. Poster cards also
        // pass the row and onContinue.
        if (landscapeUpdates) {
            LandscapeUpdateCard(
                card = card,
                modifier = itemModifier,
                onClick = remember(onOpen, card) { OpenContentCard(onOpen, card) },
                onSelect = remember(active, card, onSectionFocused) {
                    ContentRowCardFocusAction(card, onSectionFocused, active)
                }
            )
        } else {
            PosterCard(
                card = card,
                modifier = itemModifier,
                onClick = remember(row, onContinue, card, onOpen) {
                    ContinueOrOpenCard(row, onContinue, card, onOpen)
                },
                onSelect = remember(active, card, onSectionFocused) {
                    ContentRowCardFocusAction(card, onSectionFocused, active)
                }
            )
        }
    }
}
