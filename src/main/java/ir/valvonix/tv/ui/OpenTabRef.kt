/*
 * Passes the selected tab to MainViewModel.openTab as a function value.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.TvTab

internal class OpenTabRef(private val receiver: MainViewModel) : (TvTab) -> Unit {
    override fun invoke(tab: TvTab) { receiver.openTab(tab) }
}
