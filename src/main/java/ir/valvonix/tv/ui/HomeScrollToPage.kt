/*
 * Suspending action that jumps the pager to a fixed page without animation, so it must run in a
 * coroutine.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.pager.PagerState

internal class HomeScrollToPage(
    private val pagerState: PagerState,
    private val index: Int,
) {
    suspend operator fun invoke() {
        pagerState.scrollToPage(index)
    }
}
