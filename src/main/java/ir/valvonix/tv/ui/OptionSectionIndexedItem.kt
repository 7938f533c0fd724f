/*
 * Draws one row of an option list in a lazy list: it labels the item at the index, marks it
 * selected when it equals the selected value, and attaches the shared focus requester only to the
 * row at selectedIndex.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class OptionSectionIndexedItem<T>(
    private val items: List<T>,
    private val label: (T) -> String,
    private val selected: T?,
    private val selectedIndex: Int,
    private val selectedFocus: FocusRequester,
    private val onSelected: (T) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val itemLabel = label(item)
        // Only this row can receive focus through selectedFocus; if selectedIndex is -1, no row
        // gets the requester.
        val focusModifier = if (index == selectedIndex) {
            Modifier.focusRequester(selectedFocus)
        } else {
            Modifier
        }
        ChoiceAction(
            label = itemLabel,
            selected = item == selected,
            modifier = focusModifier,
            onClick = remember(onSelected, item, expanded) {
                OptionSelectAction(onSelected, item, expanded)
            },
        )
    }
}
