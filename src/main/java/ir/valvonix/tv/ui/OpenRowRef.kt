/*
 * Passes a home row to MainViewModel.openRow as a function value.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.HomeRow

internal class OpenRowRef(private val receiver: MainViewModel) : (HomeRow) -> Unit {
    override fun invoke(row: HomeRow) { receiver.openRow(row) }
}
