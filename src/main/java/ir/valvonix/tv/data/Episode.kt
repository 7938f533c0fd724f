/*
 * Holds one episode and its playable variants; description, key and order have defaults when
 * omitted.
 */
package ir.valvonix.tv.data

data class Episode(
    val number: Int,
    val title: String,
    val description: String = "",
    val variants: List<MediaVariant>,
    val requiresVariantChoice: Boolean,
    val key: String = "",
    val order: Int = 0
)
