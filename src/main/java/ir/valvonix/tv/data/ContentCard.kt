/*
 * Holds one content item's summary fields as an immutable value with generated equality and copy.
 */
package ir.valvonix.tv.data

/**
 * Only genres, dubbed, subtitled, updateText and progress have defaults; progress stays null
 * unless set.
 */
data class ContentCard(
    val id: Long,
    val title: String,
    val type: String,
    val poster: String,
    val backdrop: String,
    val excerpt: String,
    val year: String,
    val imdb: String,
    val genres: List<String> = emptyList(),
    val isPrivate: Boolean,
    val canPlay: Boolean,
    val dubbed: Boolean = false,
    val subtitled: Boolean = false,
    val updateText: String = "",
    val progress: WatchProgress? = null,
)
