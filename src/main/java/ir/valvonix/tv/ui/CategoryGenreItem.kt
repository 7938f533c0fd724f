/*
 * Renders one filter option as a ChoiceAction grid cell. A click passes the current genre type and
 * that option to onGenre.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.FilterOption

internal class CategoryGenreItem(
    private val items: List<FilterOption>,
    private val onGenre: (String, FilterOption) -> Unit,
    private val genreType: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val option = items[index]
        ChoiceAction(
            option.label,
            false,
            onClick = remember(onGenre, option) {
                {
                    // The lambda is remembered per onGenre and option, but genreType is read only
                    // when clicked, so it must be non-null at that moment.
                    onGenre(genreType.value!!, option)
                }
            },
        )
    }
}
