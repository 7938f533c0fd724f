package ir.valvonix.tv.ui

/**
 * Ignores its argument and always returns null.
 */
private object FilmPlaybackCardsNoop : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
