/*
 * Moves a vertical pager of home rows one page per Up or Down key press, then focuses the first
 * item of the new row. The key handler starts the scroll in a coroutine and returns at once.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import ir.valvonix.tv.data.HomeRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HomeKeyHandler(
    private val pagerState: PagerState,
    private val allRows: List<HomeRow>,
    private val pagerScope: CoroutineScope,
    private val firstItemRequesters: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and repeat events other than KeyDown are not consumed.
        if (event.type != KeyEventType.KeyDown) return false
        val targetRow = when (event.key) {
            // The target is clamped to the row range: Down on the last row and Up on row 0 both
            // return the current page.
            Key.DirectionDown -> (pagerState.currentPage + 1).coerceAtMost(allRows.lastIndex)
            Key.DirectionUp -> (pagerState.currentPage - 1).coerceAtLeast(0)
            else -> return false
        }
        // At an edge the event is left unconsumed, so other handlers can still move focus.
        if (targetRow == pagerState.currentPage) return false
        pagerScope.launch {
            pagerState.scrollToPage(targetRow)
            // Give the new row a moment to appear before focusing its first item.
            delay(24)
            // runCatching swallows a failed focus request, for example when the requester is not
            // yet attached.
            runCatching { firstItemRequesters[targetRow].requestFocus() }
        }
        // The event is consumed before the scroll finishes.
        return true
    }
}
