/*
 * Playback data for an item: film versions, seasons and offline-download flag.
 */
package ir.valvonix.tv.data

data class PlaybackPayload(
    val type: String,
    val offlineDownloads: Boolean,
    val filmVersions: List<MediaVariant>,
    val seasons: List<Season>
)
