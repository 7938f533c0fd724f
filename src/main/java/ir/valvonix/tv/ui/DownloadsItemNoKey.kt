/*
 * Returns null for every argument; the Nothing? type lets it fit any nullable result.
 */
package ir.valvonix.tv.ui

internal object DownloadsItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
