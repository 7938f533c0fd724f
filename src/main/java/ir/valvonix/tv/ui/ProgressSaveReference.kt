package ir.valvonix.tv.ui

import ir.valvonix.tv.data.PlaybackSelection

internal class ProgressSaveReference(private val receiver: MainViewModel) :
    (PlaybackSelection, Long, Long, Boolean) -> Unit {
    override fun invoke(p1: PlaybackSelection, p2: Long, p3: Long, p4: Boolean) {
        // Forwards all four arguments to saveProgress unchanged and in order.
        receiver.saveProgress(p1, p2, p3, p4)
    }
}
