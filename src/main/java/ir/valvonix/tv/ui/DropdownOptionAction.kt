/*
 * Click action for one dropdown option: passes the option's value to onSelect, then calls
 * onDismiss only when closeAfterSelect is true.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

internal class DropdownOptionAction(
    private val onSelect: (String) -> Unit,
    private val option: FilterOption,
    private val closeAfterSelect: Boolean,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(option.value)
        if (closeAfterSelect) onDismiss()
    }
}
