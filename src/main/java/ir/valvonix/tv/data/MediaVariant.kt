/*
 * Describes one numbered variant of a media item, with audio and subtitle settings and its list of
 * MediaQuality streams.
 */
package ir.valvonix.tv.data

/**
 * Only castSubtitleUrl has a default, so callers may omit it.
 */
data class MediaVariant(
    val number: Int,
    val key: String,
    val title: String,
    val kind: String,
    val labels: List<String>,
    val badges: List<String>,
    val inferred: Boolean,
    val audioLanguage: String,
    val subtitleMode: String,
    val subtitleUrl: String,
    val castSubtitleUrl: String = "",
    val subtitleType: String?,
    val qualities: List<MediaQuality>,
    val available: Boolean,
    val downloadable: Boolean
)
