/*
 * Renders one row of the dropdown's lazy list: it labels the item at the index, marks it selected
 * when it equals the current choice, and on click reports the choice and closes the menu through
 * the shared expanded state.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class PlayerDropdownItemContent(private val items: List<Any?>, private val label: (Any?) -> String, private val selected: Any?, private val selectedIndex: Int, private val selectedFocus: FocusRequester, private val onSelected: (Any?) -> Unit, private val expandedState: MutableState<Boolean>) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val option = items[index]
        val text = label(option)
        val isSelected = option == selected
        val modifier = Modifier
            .then(
                if (index == selectedIndex) {
                    // Only the row at selectedIndex carries the requester, so focus can be moved
                    // to the selected row.
                    Modifier.focusRequester(selectedFocus)
                } else {
                    Modifier
                },
            )
            .fillMaxWidth()
        // Keyed on callback, option and state, so the row keeps one click lambda across
        // recompositions until one changes.
        val onClick = remember(onSelected, option, expandedState) {
            {
                onSelected(option)
                expandedState.value = false
            }
        }
        ChoiceAction(
            label = text,
            selected = isSelected,
            modifier = modifier,
            onClick = onClick,
        )
    }
}
