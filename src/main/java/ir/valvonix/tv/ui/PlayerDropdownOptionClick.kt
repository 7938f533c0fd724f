/*
 * Click handler for one dropdown option: reports the option, then closes the menu through the
 * expanded state.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

private class PlayerDropdownOptionClick(private val onSelected: (Any?) -> Unit, private val option: Any?, private val expandedState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        onSelected(option)
        expandedState.value = false
    }
}
