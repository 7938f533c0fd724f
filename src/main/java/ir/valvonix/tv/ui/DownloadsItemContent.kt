/*
 * Renders one row of the downloads list, pairing the item at index with a remembered
 * DownloadRowClickAction. That action either plays the item or posts a notice into the shared
 * localMessage state, which the caller owns and displays.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.valvonix.tv.data.OfflineDownload

internal class DownloadsItemContent(
    private val items: List<OfflineDownload>,
    private val canPlay: () -> Boolean,
    private val onPlay: (OfflineDownload) -> Unit,
    private val localMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws for an index outside items, so indices must come from this same list.
        val item = items[index]
        DownloadRow(
            item,
            remember(canPlay, onPlay, item) { DownloadRowClickAction(canPlay, onPlay, item, localMessage) }
        )
    }
}
