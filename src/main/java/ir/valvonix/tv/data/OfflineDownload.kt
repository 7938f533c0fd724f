/*
 * Pairs download metadata with its state, percent, byte counts, and stop and failure reasons.
 */
package ir.valvonix.tv.data

data class OfflineDownload(
    val metadata: DownloadMetadata,
    val state: Int,
    val percent: Float,
    val bytesDownloaded: Long,
    val contentLength: Long,
    val stopReason: Int,
    val failureReason: Int
)
