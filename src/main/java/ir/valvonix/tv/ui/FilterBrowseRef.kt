package ir.valvonix.tv.ui

/**
 * Forwards genre, year, minimum IMDb rating and sort key unchanged to MainViewModel.filterBrowse.
 */
internal class FilterBrowseRef(private val receiver: MainViewModel) : (String, String, Float, String) -> Unit {
    override fun invoke(genre: String, year: String, minImdb: Float, sort: String) { receiver.filterBrowse(genre, year, minImdb, sort) }
}
