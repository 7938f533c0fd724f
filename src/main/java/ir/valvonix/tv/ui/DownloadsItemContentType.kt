/*
 * Maps a lazy-list index to the content type that contentType computes for the download at that
 * position.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.OfflineDownload

internal class DownloadsItemContentType(
    private val contentType: (OfflineDownload) -> Any?,
    private val items: List<OfflineDownload>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
