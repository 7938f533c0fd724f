/*
 * Maps a list index to a content type by applying the given function to the item at that index.
 */
package ir.valvonix.tv.ui

internal class FilmPlaybackContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
