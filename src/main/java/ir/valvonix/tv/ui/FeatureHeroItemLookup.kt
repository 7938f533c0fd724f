/*
 * Maps a list index to a null key after reading that item, so out-of-range indexes throw.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

internal class FeatureHeroItemLookup(

    private val items: List<ContentCard>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
