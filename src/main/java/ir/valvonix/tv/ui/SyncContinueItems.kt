package ir.valvonix.tv.ui

private suspend fun MainViewModel.syncContinueItems() {
    // Pushes the current snapshot of continue items; any failure is dropped.
    runCatching { launcherChannels.syncContinue(mutableState.value.continueItems) }
}
