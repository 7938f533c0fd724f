/*
 * Pairs a ContentCard with description, URL, playback state and metadata, keeping a canPlay flag
 * separate from the card's own.
 */
package ir.valvonix.tv.data

data class ContentDetail(
    val card: ContentCard,
    val description: String,
    val contentUrl: String,
    val canPlay: Boolean,
    val lockedReason: String?,
    val playback: PlaybackPayload?,
    val inWatchlist: Boolean = false,
    val meta: ContentMeta = ContentMeta(),
)
