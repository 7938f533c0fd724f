/*
 * Genre, country and year choices for advanced search, each empty by default.
 */
package ir.valvonix.tv.data

data class AdvancedSearchOptions(
    val genres: List<FilterOption> = emptyList(),
    val countries: List<FilterOption> = emptyList(),
    val years: List<FilterOption> = emptyList()
)
