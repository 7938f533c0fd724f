/*
 * Builds a film PlaybackSelection from the chosen variant and quality and passes it to onPlay,
 * leaving season and episode null.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress

internal class FilmPlaybackCardsAction(

    private val detail: ContentDetail,

    private val variant: MediaVariant,

    private val quality: MediaQuality,

    private val watched: WatchProgress?,

    private val onPlay: (PlaybackSelection) -> Unit,

) : () -> Unit {

    override fun invoke() {
        onPlay(
            PlaybackSelection(
                detail = detail,
                season = null,
                episode = null,
                variant = variant,
                quality = quality,
                startPositionMs = watched?.positionMs ?: 0L,
            )
        )
    }

}
