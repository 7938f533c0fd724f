/*
 * Holds one tab's key, title, term id, slug and optional background.
 */
package ir.valvonix.tv.data

data class TvTab(
    val key: String,
    val title: String,
    val termId: Long,
    val slug: String,
    val background: String = "",
)
