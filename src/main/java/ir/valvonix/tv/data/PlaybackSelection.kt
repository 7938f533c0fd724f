/*
 * Records what the user chose to play and derives flat identifiers from it, using zero or an empty
 * key when there is no season or episode, as for a film.
 */
package ir.valvonix.tv.data

data class PlaybackSelection(
    val detail: ContentDetail,
    val season: Season?,
    val episode: Episode?,
    val variant: MediaVariant,
    val quality: MediaQuality,
    val startPositionMs: Long = 0L,
    val progressResetId: String = ""
) {
    val postId: Long get() = detail.card.id
    val itemType: String get() = detail.card.type
    val seasonNo: Int get() = season?.number ?: 0
    val episodeNo: Int get() = episode?.number ?: 0
    val episodeKey: String get() = episode?.key.orEmpty()
    val versionNo: Int get() = variant.number
    val displayTitle: String
        get() = buildString {
            append(detail.card.title)
            // The suffix is added only when both season and episode are set, so a film shows its
            // card title alone.
            if (season != null && episode != null) append(" — ").append(season.title).append("، ").append(episode.title)
        }
}
