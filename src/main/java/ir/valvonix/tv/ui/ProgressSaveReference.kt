/*
 * Exposes MainViewModel.saveProgress as a function value, passing the selection, the position and
 * duration in milliseconds, and the completed flag straight through.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.PlaybackSelection

internal class ProgressSaveReference(private val receiver: MainViewModel) :
    (PlaybackSelection, Long, Long, Boolean) -> Unit {
    override fun invoke(selection: PlaybackSelection, positionMs: Long, durationMs: Long, completed: Boolean) {
        receiver.saveProgress(selection, positionMs, durationMs, completed)
    }
}
