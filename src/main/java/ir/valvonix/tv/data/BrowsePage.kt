/*
 * One keyed, titled page of content cards with its page number and page count, plus genre and year
 * filter options that default to empty lists.
 */
package ir.valvonix.tv.data

data class BrowsePage(
    val key: String,
    val title: String,
    val items: List<ContentCard>,
    val page: Int,
    val pages: Int,
    val genres: List<FilterOption> = emptyList(),
    val years: List<FilterOption> = emptyList()
)
