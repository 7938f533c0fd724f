package ir.valvonix.tv.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.TvTab
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(context: Context) : ViewModel() {
    private val repository = EhsanRepository(context)

    private val _state = MutableStateFlow(MainUiState())

    private var genreCatalogLoaded: Boolean = false
    private var genreLoadJob: Job? = null
    private var browseFilters: BrowseFilters = BrowseFilters()

    fun refreshSessions() {
        val session = _state.value.session ?: return
        // Session listing only applies to password logins; other methods return silently.
        if (session.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.sessions() }.onSuccess { sessions ->
                val current = _state.value.session
                _state.value = _state.value.copy(
                    session = current?.let { it.copy(user = it.user.copy(connections = sessions.size)) },
                    sessionRecords = sessions,
                )
            }.onFailure(::showError)
        }
    }

    fun deleteSession(sessionId: String) {
        val session = _state.value.session ?: return
        if (session.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.deleteSession(sessionId) }.onSuccess {
                _state.value = _state.value.copy(message = "نشست انتخاب\u200cشده حذف شد.")
                // Reload the list so records and the connection count reflect the deletion.
                refreshSessions()
            }.onFailure(::showError)
        }
    }

    fun showCategories() {
        _state.value = _state.value.copy(page = MainPage.CATEGORIES, error = null)
        // Genres load at most once: skip while loaded or while a load is running. Failure leaves
        // the flag false, so the next visit retries.
        if (genreCatalogLoaded || genreLoadJob?.isActive == true) return
        genreLoadJob = viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            val result = runCatching { repository.genres() }
            result.onSuccess { genres ->
                genreCatalogLoaded = true
                val value = _state.value
                _state.value = value.copy(
                    // Only clear the busy flag while the categories page is still shown.
                    busy = value.page != MainPage.CATEGORIES && value.busy,
                    tvGenres = genres,
                )
            }
            result.onFailure {
                // A failed load is reported only if the user is still on the categories page.
                if (_state.value.page == MainPage.CATEGORIES) showError(it)
            }
        }
    }

    fun showSettings() {
        _state.value = _state.value.copy(page = MainPage.SETTINGS, error = null)
    }

    fun showGuide() {
        _state.value = _state.value.copy(page = MainPage.GUIDE, error = null)
    }

    fun openTab(tab: TvTab) {
        // Every tab opens with default filters.
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            // Show an empty first page of one page right away, before the fetch returns.
            _state.value = _state.value.copy(
                page = MainPage.BROWSE,
                busy = true,
                error = null,
                browse = BrowsePage(tab.key, tab.title, emptyList(), 1, 1),
            )
            runCatching { repository.browse(tab.key) }.onSuccess { page ->
                _state.value = _state.value.copy(
                    page = MainPage.BROWSE,
                    busy = false,
                    browse = page,
                )
            }.onFailure(::showError)
        }
    }
}
