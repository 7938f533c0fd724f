package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: EhsanRepository,
    private val launcherChannels: LauncherChannelManager,
    private val playbackPreferences: SharedPreferences,
) : ViewModel() {
    private var pendingLauncherPostId: Long? = null
    private var pendingLauncherResume = false
    private val mutableState = MutableStateFlow(MainUiState())

    suspend fun loadLanding() {
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        runCatching { repository.loadLanding() }
            .onSuccess { (trending, updates, favorites) ->
                val launcherPostId = pendingLauncherPostId
                val launcherResume = pendingLauncherResume
                val currentPage = mutableState.value.page
                mutableState.value = mutableState.value.copy(
                    initializing = false,
                    loading = false,
                    session = repository.session.value,
                    trending = trending,
                    updates = updates,
                    favorites = favorites,
                    // Stay on the current page while a detail is open or a launcher request is pending.
                    page = if (currentPage == MainPage.DETAIL || launcherPostId != null) {
                        currentPage
                    } else {
                        MainPage.HOME
                    },
                )
                // Launcher sync runs in its own coroutine so it does not delay the landing state,
                // and its failures are swallowed rather than shown as a landing error.
                viewModelScope.launch {
                    runCatching { launcherChannels.sync(trending, favorites) }
                }
                if (launcherPostId != null) {
                    // Clear the pending request before navigating so a later landing load cannot
                    // open the same post again.
                    pendingLauncherPostId = null
                    pendingLauncherResume = false
                    if (launcherResume) continueWatching(launcherPostId) else openDetail(launcherPostId)
                }
            }
            .onFailure(::showError)
    }

    private fun showError(error: Throwable) {
        mutableState.value = mutableState.value.copy(
            initializing = false,
            loading = false,
            error = error.message ?: "خطای ناشناخته",
        )
    }

    class Factory(
        private val repository: EhsanRepository,
        private val launcherChannels: LauncherChannelManager,
        private val playbackPreferences: SharedPreferences,
    ) : ViewModelProvider.Factory {
        /**
         * The factory always builds a MainViewModel whatever class is requested, so the cast holds
         * only for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(repository, launcherChannels, playbackPreferences) as T
    }
}
