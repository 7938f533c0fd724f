/*
 * Draws the search result at a grid index as a full-width poster. Its click handler is remembered
 * per card and callback, and it opens that card's id.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.ContentCard

class SearchScreenGridItem(
    private val items: List<ContentCard>,
    private val onOpen: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        PosterCard(card, fillWidth = true, onClick = remember(onOpen, card) { SearchScreenOpenCard(onOpen, card) })
    }
}
