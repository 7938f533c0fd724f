/*
 * Turns a key function of index and card into one of index alone by looking up items[index], which
 * throws for an out-of-range index.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard

class FeatureHeroItemKey(private val key: (Int, ContentCard) -> Any, private val items: List<ContentCard>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
