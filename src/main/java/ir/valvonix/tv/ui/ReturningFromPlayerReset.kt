/*
 * Clears returningFromPlayer after a 420 ms delay.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ReturningFromPlayerReset(
    private val returningFromPlayer: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Cancellation during the wait makes delay throw, so the flag is left true.
        delay(420)
        returningFromPlayer.value = false
    }
}
