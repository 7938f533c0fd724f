/*
 * Renders one poster card for a lazy grid cell, with the card filling the cell's width.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.ContentCard

internal class GridItemContent(
    private val items: List<Any>,
    private val onOpen: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items must be ContentCard values, or the cast throws.
        val card = items[index] as ContentCard
        PosterCard(
            card = card,
            fillWidth = true,
            onClick = remember(onOpen, card) { GridCardOpenClick(onOpen, card) },
        )
    }
}
