/*
 * Focus-change callback that copies the isFocused flag into the given boolean state.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class CategoryFocusListener(val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
