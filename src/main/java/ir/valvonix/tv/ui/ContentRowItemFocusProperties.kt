/*
 * Sets focus for a row card: up goes to the previous row and down to the next, each only when that
 * row's requester is non-null, otherwise default navigation stays.
 */
package ir.valvonix.tv.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class ContentRowItemFocusProperties(
    private val previousRowRequester: FocusRequester?,
    private val nextRowRequester: FocusRequester?
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        previousRowRequester?.let { focusProperties.up = it }
        nextRowRequester?.let { focusProperties.down = it }
    }
}
