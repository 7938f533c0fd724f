/*
 * Passes a content type and the chosen genre option to MainViewModel.openGenre.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.FilterOption

internal class OpenGenreRef(private val receiver: MainViewModel) : (String, FilterOption) -> Unit {
    override fun invoke(type: String, genre: FilterOption) { receiver.openGenre(type, genre) }
}
