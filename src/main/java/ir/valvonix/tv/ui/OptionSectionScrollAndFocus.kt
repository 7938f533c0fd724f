/*
 * Scrolls to the selected row, waits 100 ms so that row can attach its requester, then requests
 * focus and discards any thrown error.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun scrollAndFocus(
    listState: LazyListState,
    selectedIndex: Int,
    selectedFocus: FocusRequester,
) {
    listState.scrollToItem(selectedIndex)
    delay(100)
    runCatching { selectedFocus.requestFocus() }
}
