/*
 * Renders one movie-quality choice button for the lazy list item at a given index.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.WatchProgress

internal class FilmPlaybackItemContent(
    private val items: List<Any>,
    private val detail: ContentDetail,
    private val variant: MediaVariant,
    private val watched: WatchProgress?,
    private val onPlay: (Any?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be a MediaQuality, otherwise the cast throws
        // ClassCastException.
        val quality = items[index] as MediaQuality
        ChoiceAction(
            label = movieQualityButtonLabel(quality),
            selected = false,
            onClick = remember(detail, variant, quality, watched, onPlay) {
                FilmPlaybackCardsAction(detail, variant, quality, watched, onPlay)
            },
        )
    }
}
