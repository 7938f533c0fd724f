/*
 * Click action for a dropdown option: it reports the option first, then collapses the menu through
 * the shared expanded state.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState

internal class OptionSelectAction<T>(
    private val onSelected: (T) -> Unit,
    private val option: T,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelected(option)
        expanded.value = false
    }
}
