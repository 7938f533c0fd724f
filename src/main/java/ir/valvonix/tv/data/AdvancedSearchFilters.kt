/*
 * Advanced search criteria held as strings and lists, so year bounds and minimum IMDb rating stay
 * text; every field has a default, such as "all" or "newest".
 */
package ir.valvonix.tv.data

data class AdvancedSearchFilters(
    val query: String = "",
    val type: String = "all",
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val fromYear: String = "",
    val toYear: String = "",
    val version: String = "all",
    val minImdb: String = "",
    val status: String = "all",
    val sort: String = "newest"
)
