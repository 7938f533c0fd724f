/*
 * Function object that ignores its argument and always returns null.
 */
package ir.valvonix.tv.ui

internal object FilmPlaybackCardsNoop : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
