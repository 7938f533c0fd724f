/*
 * Draws one card of a feature row and wires its focus and key input into state shared by the whole
 * row. The constructor takes the row-wide data once: the cards, one focus requester per card,
 * requesters for the neighbouring rows, the shared focused and active index states and the
 * pending-removal state. invoke is then called for each lazy item with its index. It builds the
 * focus and key modifier chain around a fixed-size Box, then paints the image, scrim, rating and
 * title inside it.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.ui.theme.Gold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FeatureHeroItemContent(

    private val items: List<ContentCard>,

    private val featureItemRequesters: List<FocusRequester>,

    private val previousRowRequester: FocusRequester,

    private val nextRowRequester: FocusRequester,

    private val focusedItemIndex: MutableState<Int?>,

    private val activeIndex: MutableIntState,

    private val onSectionFocused: () -> Unit,

    private val row: HomeRow,

    private val safeActiveIndex: Int,

    private val inputScope: CoroutineScope,

    private val onContinue: (ContentCard) -> Unit,

    private val onOpen: (Long) -> Unit,

    private val pendingRemove: MutableState<ContentCard?>,

    private val deleteRequester: FocusRequester,

) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be valid for both items and featureItemRequesters, otherwise the lookups
        // throw.
        val item = items[index]

        // Local focus flag, written by FocusStateHandler and read below to choose the highlight.
        val isFocused = remember { androidx.compose.runtime.mutableStateOf(false) }

        // Long-press job handed to the key handler; remembered so it persists across
        // recompositions while a key is held.
        val longPressJob = remember { androidx.compose.runtime.mutableStateOf<Job?>(null) }

        // Long-press flag, shared with the key handler alongside the job above.
        val longPressTriggered = remember { androidx.compose.runtime.mutableStateOf(false) }

        // Cards have a fixed 190x108 dp size. The focus requester lets other rows move focus to
        // this index, and focus changes update both the shared index states and isFocused.
        val regularItemModifier = Modifier
            .width(190.dp)
            .height(108.dp)
            .focusRequester(featureItemRequesters[index])
            .focusProperties(
                RowFocusLinker(
                    previousRowRequester = previousRowRequester,
                    nextRowRequester = nextRowRequester,
                )
            )
            .onFocusChanged(
                FocusStateHandler(
                    itemIndex = index,
                    focusedItemIndexDelegate = focusedItemIndex,
                    activeIndexDelegate = activeIndex,
                    onSectionFocused = onSectionFocused,
                    focusedDelegate = isFocused,
                )
            )

        // Only the suggestions row keeps its active card highlighted while unfocused. For example,
        // with safeActiveIndex 2 and focus in another row, card 2 there gets the Gold border and a
        // lighter scrim. In any other row a card is highlighted only while it is focused.
        val isActive = isFocused.value || (row.key == "suggestions" && index == safeActiveIndex)

        // The border is drawn before clip, and both use a 10 dp corner. The key handler and
        // onFocusChanged come before focusable(), so they see the focus target it creates.
        Box(
            modifier = regularItemModifier
                .border(
                    width = 3.dp,
                    color = if (isActive) Gold else Color.White.copy(alpha = .28f),
                    shape = RoundedCornerShape(10.dp)
                )
                .clip(RoundedCornerShape(10.dp))
                .onPreviewKeyEvent(
                    FeatureHeroKeyHandler(
                        inputScope = inputScope,
                        row = row,
                        onContinue = onContinue,
                        card = item,
                        onOpen = onOpen,
                        pressJobDelegate = longPressJob,
                        longTriggeredDelegate = longPressTriggered,
                        pendingRemoveDelegate = pendingRemove,
                        deleteRequester = deleteRequester,
                    )
                )
                .focusable()
        ) {
            // Uses the backdrop unless it is blank, then falls back to the poster.
            AsyncImage(
                model = item.backdrop.ifBlank { item.poster },
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The scrim darkens inactive cards more (0.43 alpha) than the active one (0.18).
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(if (isActive) .18f else .43f))
            )
            // The rating badge sits in the top-end corner and is shown only when there is a
            // non-blank IMDb value.
            if (item.imdb.isNotBlank()) {
                Box(Modifier.align(Alignment.TopEnd).padding(7.dp)) {
                    RatingBadge(item.imdb)
                }
            }
            // The title is one ellipsized line on a 62% black bar pinned to the bottom.
            Text(
                item.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(.62f))
                    .padding(7.dp),
            )
        }
    }

}
