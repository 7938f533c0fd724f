/*
 * Renders one playback-quality choice per lazy-list index; clicking it starts playback of that
 * quality together with the detail, season, episode and variant captured at construction.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress

internal class QualityChoiceItem(
    private val items: List<MediaQuality>,
    private val detail: ContentDetail,
    private val season: Season?,
    private val episode: Episode?,
    private val variant: MediaVariant,
    private val watched: WatchProgress?,
    private val onPlay: (PlaybackSelection) -> Unit
) {
    /**
     * Playback starts at the saved position when progress exists, otherwise at 0; for example,
     * positionMs 90000 resumes at 90 seconds.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val quality = items[index]
        // Falls back to the raw quality name when no label is set
        ChoiceAction(quality.label.ifBlank { quality.quality }, false, onClick = {
            onPlay(PlaybackSelection(detail, season, episode, variant, quality, watched?.positionMs ?: 0L))
        })
    }
}
