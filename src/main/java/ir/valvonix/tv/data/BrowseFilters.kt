/*
 * Browse filter values, defaulting to an empty genre and year, a zero minimum IMDb score and the
 * "newest" sort.
 */
package ir.valvonix.tv.data

data class BrowseFilters(
    val genre: String = "",
    val year: String = "",
    val minImdb: Float = 0f,
    val sort: String = "newest"
)
