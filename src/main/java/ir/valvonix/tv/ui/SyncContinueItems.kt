/*
 * Pushes the current continue-watching items to the launcher channels, ignoring any failure.
 */
package ir.valvonix.tv.ui

internal suspend fun MainViewModel.syncContinueItems() {
    runCatching { launcherChannels.syncContinue(mutableState.value.continueItems) }
}
