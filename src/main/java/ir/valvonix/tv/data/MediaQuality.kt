/*
 * Describes one stream option: its URL, MIME type, file extension, and whether it is downloadable.
 */
package ir.valvonix.tv.data

data class MediaQuality(
    val label: String,
    val quality: String,
    val note: String,
    val url: String,
    val mimeType: String,
    val fileExtension: String,
    val downloadable: Boolean
)
