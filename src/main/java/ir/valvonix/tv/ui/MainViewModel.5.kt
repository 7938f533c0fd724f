package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.WatchProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Browse, filter and continue-watching actions that load pages and update the UI state.
class MainViewModel : ViewModel() {
    private val repository = EhsanRepository()
    private val mutableState = MutableStateFlow(MainUiState())
    private var browseFilters = BrowseFilters()

    fun openRow(row: HomeRow) {
        // Reset first so a newly opened row never inherits filters from the previous one.
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            // Show an empty page 1 of 1 at once, so the screen switches to browse before the
            // request returns.
            mutableState.value = mutableState.value.copy(
                isBusy = true,
                error = null,
                page = MainPage.BROWSE,
                browse = BrowsePage(row.key, row.title, emptyList(), 1, 1)
            )
            runCatching { repository.browse(row.key) }
                .onSuccess { mutableState.value = mutableState.value.copy(isBusy = false, page = MainPage.BROWSE, browse = it) }
                .onFailure(::showError)
        }
    }

    fun browsePage(page: Int) {
        val browse = mutableState.value.browse ?: return
        val key = browse.key
        // Pages run 1 to browse.pages inclusive, so a page count of 0 or less loads nothing; a
        // blank key means no pageable list is open.
        if (key.isBlank() || page !in 1..browse.pages) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isBusy = true, error = null)
            runCatching {
                // Advanced-search results page with the stored advancedFilters, not browseFilters,
                // so both filter sets must stay separate.
                if (key == "advanced-search") {
                    repository.advancedSearch(mutableState.value.advancedFilters, page)
                } else {
                    repository.browse(key, page, browseFilters)
                }
            }
                .onSuccess { mutableState.value = mutableState.value.copy(isBusy = false, browse = it) }
                .onFailure(::showError)
        }
    }

    fun filterBrowse(genre: String, year: String, minImdb: Float, sort: String) {
        val browse = mutableState.value.browse ?: return
        // Stored before loading so later browsePage calls keep these filters.
        browseFilters = BrowseFilters(genre = genre, year = year, minImdb = minImdb, sort = sort)
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isBusy = true, error = null)
            // A filter change always restarts at page 1.
            runCatching { repository.browse(browse.key, 1, browseFilters) }
                .onSuccess { mutableState.value = mutableState.value.copy(isBusy = false, browse = it) }
                .onFailure(::showError)
        }
    }

    fun removeContinue(card: ContentCard) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isBusy = true, error = null)
            runCatching { repository.deleteProgress(card.id) }
                .onSuccess {
                    // The card leaves the local list only after the delete succeeds, and every
                    // entry with that id is dropped.
                    mutableState.value = mutableState.value.copy(
                        isBusy = false,
                        continueItems = mutableState.value.continueItems.filterNot { it.id == card.id },
                        info = "از ادامه تماشا حذف شد."
                    )
                }
                .onFailure(::showError)
        }
    }

    fun continueWatching(card: ContentCard) = continueWatching(card.id, card.progress)

}
