/*
 * Adapts a per-option span function to the grid's index-based span lambda and passes the span
 * scope through unchanged.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ir.valvonix.tv.data.FilterOption

internal class CategoryItemSpan(
    private val span: (LazyGridItemSpanScope, FilterOption) -> GridItemSpan,
    private val items: List<FilterOption>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here instead of falling back to a default span.
        return span(scope, items[index])
    }
}
