/*
 * Scrolls to the selected row, waits 100 ms, then requests focus, ignoring any exception the
 * request throws.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun scrollToSelectedOption(listState: LazyListState, selectedIndex: Int, selectedFocus: FocusRequester) {
    listState.scrollToItem(selectedIndex)
    delay(100)
    runCatching { selectedFocus.requestFocus() }
}
