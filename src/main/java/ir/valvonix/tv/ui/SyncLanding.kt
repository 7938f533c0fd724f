/*
 * Syncs launcher channels with the landing's rows and cards, leaving the tabs unused, and ignores
 * any failure.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.TvTab

internal suspend fun MainViewModel.syncLanding(landing: Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>) {
    runCatching {
        launcherChannels.sync(landing.first, landing.third)
    }
}
