/*
 * Describes what the player should open; Online carries a selection plus any saved watch progress,
 * which is empty by default.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress

sealed interface PlayerRequest {
    val selection: PlaybackSelection
    val progress: List<WatchProgress>

    data class Online(override val selection: PlaybackSelection, override val progress: List<WatchProgress> = emptyList()) : PlayerRequest
}
