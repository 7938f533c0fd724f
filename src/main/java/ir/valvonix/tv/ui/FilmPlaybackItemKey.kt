/*
 * Maps a list index to a lazy-list key through the given key function.
 */
package ir.valvonix.tv.ui

internal class FilmPlaybackItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
