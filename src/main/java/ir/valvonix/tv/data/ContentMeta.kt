/*
 * Every property defaults to an empty string, an empty list or zero, so ContentMeta() yields an
 * all-empty value.
 */
package ir.valvonix.tv.data

data class ContentMeta(
    val status: String = "",
    val ageRating: String = "",
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val duration: String = "",
    val language: String = "",
    val director: String = "",
    val actors: List<String> = emptyList(),
    val collection: String = "",
    val collectionUrl: String = "",
    val collectionId: Long = 0L,
)
