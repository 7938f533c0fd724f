/*
 * Pairs a keyed, titled row with its source and content cards.
 */
package ir.valvonix.tv.data

data class HomeRow(
    val key: String,
    val title: String,
    val source: String,
    val items: List<ContentCard>
)
