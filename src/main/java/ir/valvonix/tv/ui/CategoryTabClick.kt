/*
 * No-argument click handler that passes its stored tab to onTab.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.TvTab

private class CategoryTabClick(
    private val onTab: (TvTab) -> Unit,
    private val tab: TvTab
) : () -> Unit {
    override fun invoke() {
        onTab(tab)
    }
}
