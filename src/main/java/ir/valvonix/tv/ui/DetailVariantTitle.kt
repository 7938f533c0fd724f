/*
 * Function object that titles a media variant with displayVariantTitle.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.MediaVariant

internal object DetailVariantTitle : (MediaVariant) -> String {
    override fun invoke(variant: MediaVariant): String = variant.displayVariantTitle()
}
