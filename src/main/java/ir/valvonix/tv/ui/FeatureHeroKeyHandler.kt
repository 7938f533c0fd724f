/*
 * Handles the select keys (center, Enter, numpad Enter) on one hero card and tells a short press
 * from a hold. KeyDown starts one 700 ms timer job, kept in shared state. KeyUp cancels that job
 * and then either opens the card or, if the hold marked the card for removal, moves focus to the
 * delete requester. The three MutableState values belong to the caller, so a pending removal stays
 * set between events.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FeatureHeroKeyHandler(private val inputScope: CoroutineScope, private val row: HomeRow, private val onContinue: (ContentCard) -> Unit, private val card: ContentCard, private val onOpen: (Long) -> Unit, private val pressJobDelegate: MutableState<Job?>, private val longTriggeredDelegate: MutableState<Boolean>, private val pendingRemoveDelegate: MutableState<ContentCard?>, private val deleteRequester: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
      var pressJob by pressJobDelegate
      var longTriggered by longTriggeredDelegate
      var pendingRemove by pendingRemoveDelegate
      val selectKey = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
      return when {
        // Non-select keys return false, so the event is left unconsumed for other handlers.
        !selectKey -> false
        event.type == KeyEventType.KeyDown -> {
          // Key repeat sends more KeyDowns while the key is held, and this null check keeps one
          // timer per press.
          if (pressJob == null) {
            longTriggered = false
            // Holding select on a "continue" card marks it for removal
            pressJob = inputScope.launch {
              delay(700L)
              // The timer runs on every row, but only a continue row sets the flags. On other rows
              // a long hold therefore acts like a short press on release.
              if (row.key == "continue") {
                longTriggered = true
                pendingRemove = card
              }
            }
          }
          true
        }
        event.type == KeyEventType.KeyUp -> {
          // Releasing before 700 ms cancels the timer, so longTriggered stays false.
          pressJob?.cancel()
          pressJob = null
          if (longTriggered) {
            inputScope.launch {
              delay(120)
              deleteRequester.requestFocus()
            }
          } else if (pendingRemove == null) {
            if (row.key == "continue") onContinue(card) else onOpen(card.id)
          }
          true
        }
        else -> false
      }
    }
  }
