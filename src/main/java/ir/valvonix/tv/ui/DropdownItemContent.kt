/*
 * Draws one row of a lazy dropdown list: it looks up the option by index, marks it selected by
 * passing its value to isSelected, and attaches a remembered click action.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.FilterOption

internal class DropdownItemContent(
    private val items: List<FilterOption>,
    private val isSelected: (String) -> Boolean,
    private val onSelect: (String) -> Unit,
    private val closeAfterSelect: Boolean,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val option = items[i]
        // Keyed on all four inputs, so recompositions reuse the same DropdownOptionAction until
        // one of them changes.
        val itemOnClick = remember(onSelect, option, closeAfterSelect, onDismiss) {
            DropdownOptionAction(onSelect, option, closeAfterSelect, onDismiss)
        }
        // The third and fourth parameters keep their defaults
        ChoiceAction(
            option.label,
            isSelected(option.value),
            onClick = itemOnClick,
        )
    }
}
