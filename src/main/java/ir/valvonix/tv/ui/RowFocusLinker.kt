/*
 * Sends up and down focus moves to the requesters of the neighbouring rows.
 */
package ir.valvonix.tv.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class RowFocusLinker(private val previousRowRequester: FocusRequester?, private val nextRowRequester: FocusRequester?) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
      // A null neighbour leaves that direction unset, which keeps the default focus search.
      previousRowRequester?.let { focusProperties.up = it }
      nextRowRequester?.let { focusProperties.down = it }
    }
  }
