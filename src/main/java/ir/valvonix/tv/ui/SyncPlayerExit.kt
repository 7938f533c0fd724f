/*
 * Syncs launcher channels with the given rows and watching cards, ignoring any failure thrown.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow

internal suspend fun MainViewModel.syncPlayerExit(
    safeRows: List<HomeRow>,
    watching: List<ContentCard>,
) {
    runCatching {
        launcherChannels.sync(safeRows, watching)
    }
}
