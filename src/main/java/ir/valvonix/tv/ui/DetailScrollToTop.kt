/*
 * Suspends while the detail scroll state animates back to offset 0, the top.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.ScrollState

suspend fun scrollDetailToTop(detailScrollState: ScrollState) {
    detailScrollState.animateScrollTo(0)
}
