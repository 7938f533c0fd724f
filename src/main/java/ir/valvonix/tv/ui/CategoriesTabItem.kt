/*
 * Renders one category tile in a lazy grid. The entry at the given index is cast to TvTab and
 * drawn as a fixed 240 by 94 dp card, with an optional background image, an overlay and a title
 * band on top. One remembered focus flag drives the scale, the border and the overlay tint
 * together. A click hands the tab to onTab.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.ui.theme.surfaceBlack

/**
 * Holds the grid's item list and the tab callback, and is invoked once per cell with that cell's
 * index.
 */
internal class CategoriesTabItem(private val items: List<Any?>, private val onTab: (TvTab) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // The index must be valid for items and the entry must be a TvTab, or this line throws.
    val tab = items[index] as TvTab
    // This per-tile focus flag survives recomposition and feeds the scale, the border colour and
    // the overlay tint.
    val focused = remember { mutableStateOf(false) }

    // Centre the fixed-size tile within the grid cell.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      // onFocusChanged comes before focusable, so it reports that focusable's focus. When focused,
      // the graphicsLayer scales the tile by 1.035, to about 248 by 97 dp, without changing its
      // layout size, so neighbouring cells do not move. The white border comes before clip, so the
      // clip does not cut it.
      Box(
          modifier =
              Modifier.width(240.dp)
                  .height(94.dp)
                  .onFocusChanged { focused.value = it.isFocused || it.hasFocus }
                  .graphicsLayer { scaleX = if (focused.value) 1.035f else 1f; scaleY = scaleX }
                  .border(
                      width = 2.dp,
                      color = if (focused.value) Color.White else Color.Transparent,
                      shape = RoundedCornerShape(14.dp),
                  )
                  .clip(RoundedCornerShape(14.dp))
                  .background(surfaceBlack)
                  .clickable { onTab(tab) }
                  .focusable(),
          contentAlignment = Alignment.TopStart,
      ) {
        // A blank background string skips the image and leaves the surfaceBlack fill visible.
        if (tab.background.isNotBlank()) {
          AsyncImage(
              model = tab.background,
              contentDescription = null,
              modifier = Modifier.fillMaxSize(),
              contentScale = ContentScale.Crop,
          )
        }
        // Overlay over the background image, tinted while the tile is focused.
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .background(
                        if (focused.value) {
                          // The focused tint replaces the 34% black dimming used otherwise.
                          Color(0x77FF7A00)
                        } else {
                          Color.Black.copy(alpha = 0.34f)
                        }
                    )
        )
        // The title sits at the bottom on its own 68% black strip, and titles longer than two
        // lines end in an ellipsis.
        Text(
            text = tab.title,
            modifier =
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.68f))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
      }
    }
  }
}
