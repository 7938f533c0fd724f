package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.FilterOption
import ir.valvonix.tv.data.GenreCatalog
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.TvTab
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(private val repository: EhsanRepository) : ViewModel() {
    private var genreCatalogLoaded = false
    private var genreLoadJob: Job? = null
    private var pairingJob: Job? = null
    private var browseFilters = BrowseFilters()
    private val mutableState = MutableStateFlow(MainUiState())

    fun reload(showMessage: Boolean) {
        viewModelScope.launch {
            val page = mutableState.value.page
            // On the categories page a genre load already in flight will fill the catalog, so a
            // second request is skipped and the loading flag is left alone.
            if (page == MainPage.CATEGORIES && genreLoadJob?.isActive == true) return@launch
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            if (page != MainPage.CATEGORIES) loadConfig()
            runCatching {
                when (page) {
                    // A missing browse or detail state yields null, which matches no branch below,
                    // yet loading still ends.
                    MainPage.BROWSE -> mutableState.value.browse?.let { repository.browse(it.key, it.page, browseFilters) }
                    MainPage.CATEGORIES -> repository.genres()
                    MainPage.DETAIL -> mutableState.value.detail?.let { repository.details(it.card.id) }
                    else -> repository.loadLanding()
                }
            }.onSuccess { result ->
                when (result) {
                    is Triple<*, *, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        val landing = result as Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>
                        mutableState.value = mutableState.value.copy(homeRows = landing.first, genreTabs = landing.second, allCards = landing.third)
                        // Extras load in their own coroutine so the loading flag clears without
                        // waiting for them.
                        viewModelScope.launch { reloadExtras(landing) }
                    }
                    is BrowsePage -> mutableState.value = mutableState.value.copy(browse = result)
                    is GenreCatalog -> {
                        genreCatalogLoaded = true
                        mutableState.value = mutableState.value.copy(genreCatalog = result)
                    }
                    is ContentDetail -> mutableState.value = mutableState.value.copy(detail = result)
                }
                val message = if (showMessage) "اطلاعات اپ تازه شد." else null
                mutableState.value = mutableState.value.copy(loading = false, message = message, site = repository.currentSite())
                // Clear the message after three seconds unless another one replaced it.
                if (message != null) { delay(3_000); if (mutableState.value.message == message) mutableState.value = mutableState.value.copy(message = null) }
            }.onFailure(::showError)
        }
    }

    fun openGenre(type: String, genre: FilterOption) {
        // For example, type "movie" with value "action" gives the tab key "genre-movie-action".
        openTab(TvTab("genre-$type-${genre.value}", genre.label, 0L, ""))
    }

    fun setPasswordMode(enabled: Boolean) {
        mutableState.value = mutableState.value.copy(passwordMode = enabled, error = null)
        // Leaving password mode starts pairing only if no pairing is already shown.
        if (!enabled && mutableState.value.pairing == null) startPairing()
    }

    fun startPairing() {
        // Cancelling the previous job stops its polling, so only one pairing loop runs.
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            runCatching { repository.startPairing() }
                .onSuccess { pairing ->
                    mutableState.value = mutableState.value.copy(pairingExpired = false, loading = false, pairing = pairing)
                    // Polling runs inside pairingJob, so the cancel above also stops it.
                    pollPairing(pairing)
                }
                .onFailure(::showError)
        }
    }
}
