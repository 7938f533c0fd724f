/*
 * Maps a lazy-list index to the key that key computes for the download at that position.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.OfflineDownload

internal class DownloadsItemKey(
    private val key: (OfflineDownload) -> Any,
    private val items: List<OfflineDownload>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
