/*
 * Copies one item's focus changes into state it shares with its section: a focused flag, the
 * focused item index and the active index. Gaining focus also makes the item active and calls
 * onSectionFocused, while losing focus leaves the active index as it was.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusState

internal class FocusStateHandler(private val itemIndex: Int, private val onSectionFocused: () -> Unit, private val focusedDelegate: MutableState<Boolean>, private val focusedItemIndexDelegate: MutableState<Int?>, private val activeIndexDelegate: MutableIntState) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
      var focused by focusedDelegate
      var focusedItemIndex by focusedItemIndexDelegate
      focused = focusState.isFocused
      if (focusState.isFocused) {
        focusedItemIndex = itemIndex
        var activeIndex by activeIndexDelegate
        activeIndex = itemIndex
        onSectionFocused()
      } else if (focusedItemIndex == itemIndex) {
        focusedItemIndex = null
      }
    }
  }
