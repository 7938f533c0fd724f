package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: EhsanRepository,
    private val playbackPreferences: SharedPreferences,
) : ViewModel() {
    private val mutableState = MutableStateFlow(MainUiState())

    private fun continueWatching(
        postId: Long,
        knownProgress: WatchProgress?,
    ) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true, error = null)
            runCatching {
                val detail = repository.details(postId)
                // A caller-supplied progress skips the repository lookup. Otherwise only the first
                // stored progress entry is used.
                val progress = knownProgress
                    ?: repository.progress(postId).firstOrNull()
                    ?: error("زمان ادامه تماشا پیدا نشد.")
                val playback = detail.playback
                // If the season or episode number is not found, both stay null and playback falls
                // back to the film versions.
                val season = playback?.seasons?.firstOrNull { it.number == progress.seasonNo }
                val episode = season?.episodes?.firstOrNull { it.number == progress.episodeNo }
                // This uses the episode's variants when an episode was resolved, and the film
                // versions otherwise. The saved version number wins only if it is available;
                // otherwise the first available version is used.
                val version = (
                    episode?.variants ?: playback?.filmVersions.orEmpty()
                    ).firstOrNull { it.number == progress.versionNo && it.available }
                    ?: (episode?.variants ?: playback?.filmVersions.orEmpty()).firstOrNull { it.available }
                    ?: error("نسخه قابل پخش پیدا نشد.")
                // Qualities in the user's order of preference; the first one the version offers wins.
                val preferredQualities = listOf(
                    playbackPreferences.getString("quality_1", "720") ?: "720",
                    playbackPreferences.getString("quality_2", "480") ?: "480",
                    playbackPreferences.getString("quality_3", "1080") ?: "1080",
                )
                // Preferences are tried in order, and each one is checked against every quality
                // before the next is tried. Matching is by substring on quality or label, so "720"
                // also matches "720p". If none match, the version's first quality is used.
                val quality = preferredQualities.firstNotNullOfOrNull { preferred ->
                    version.qualities.firstOrNull {
                        it.quality.contains(preferred) || it.label.contains(preferred)
                    }
                } ?: version.qualities.firstOrNull()
                ?: error("کیفیت قابل پخش پیدا نشد.")
                PlaybackSelection(
                    detail = detail,
                    season = season,
                    episode = episode,
                    version = version,
                    quality = quality,
                    positionMs = progress.positionMs,
                )
            }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        playbackSelection = it,
                    )
                }
                .onFailure(::showError)
        }
    }

    /**
     * Clearing the selection keeps the same resume from being delivered again.
     */
    fun consumeResumeSelection() {
        mutableState.value = mutableState.value.copy(playbackSelection = null)
    }

    fun search(query: String) {
        val cleanQuery = query.trim()
        // The length is counted after trimming, so "  a " is rejected without a request or loading
        // state.
        if (cleanQuery.length < 2) {
            mutableState.value = mutableState.value.copy(error = "حداقل دو حرف وارد کنید.")
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true, error = null)
            runCatching { repository.search(cleanQuery) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        page = MainPage.SEARCH,
                        collection = it,
                    )
                }
                .onFailure { showError(it) }
        }
    }

    fun advancedSearch(filters: AdvancedSearchFilters) {
        viewModelScope.launch {
            // The filters are stored before the request, so they stay in state even if the search
            // fails.
            mutableState.value = mutableState.value.copy(
                isLoading = true,
                error = null,
                advancedFilters = filters,
            )
            runCatching { repository.advancedSearch(filters) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        page = MainPage.ADVANCED_SEARCH,
                        collection = it,
                    )
                }
                .onFailure { showError(it) }
        }
    }

}
