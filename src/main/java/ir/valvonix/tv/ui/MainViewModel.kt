package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MainViewModel(
    private val repository: EhsanRepository,
    private val launcherChannels: LauncherChannelManager,
    private val playbackPreferences: SharedPreferences
) : ViewModel() {
    private val mutableState = MutableStateFlow(
        MainUiState(
            session = repository.session.value,
            currentSiteBase = repository.currentSite(),
            recentUsernames = repository.recentUsernames()
        )
    )
    val state: StateFlow<MainUiState> = mutableState.asStateFlow()
    private var pairingJob: Job? = null
    private var browseFilters = BrowseFilters()
    private var playbackActive = false
    private var pendingLauncherPostId: Long? = null
    private var pendingLauncherResume = false
    // Last time the home snapshot was refreshed; refreshes closer than two seconds apart are skipped.
    private var lastHomeSnapshotRefreshMs = 0L
    private var genreCatalogLoaded = false
    private var genreLoadJob: Job? = null
    private var progressCommittedSequence = 0L
    private var progressSaveSequence = 0L
    private val progressSaveMutex = Mutex()
    private val progressSaveJobs = mutableMapOf<String, Job>()
    private val lastSuccessfulProgress = mutableMapOf<String, Triple<Long, Long, Boolean>>()
    private val successfulProgressResets = mutableMapOf<String, String>()

    init {
        viewModelScope.launch {
            loadConfig()
            if (repository.session.value == null) {
                startPairing()
                refreshCaptcha()
            } else {
                restoreSession()
            }
        }
        // Periodically refresh the home snapshot while nothing is playing. Interval = 15 minutes.
        viewModelScope.launch {
            while (true) {
                delay(15 * 60_000L)
                // Skipped ticks are not retried; the next chance is fifteen minutes later.
                if (!playbackActive && repository.session.value != null) refreshHomeSnapshot()
            }
        }
    }

    fun setPlaybackActive(active: Boolean) { playbackActive = active }
    fun refreshHomeSnapshot() {
        if (repository.session.value == null) return
        val now = System.currentTimeMillis()
        if (now - lastHomeSnapshotRefreshMs < 2_000L) return
        // The timestamp is set before the load starts, so a failed or slow load still blocks
        // another request for two seconds.
        lastHomeSnapshotRefreshMs = now
        viewModelScope.launch {
            // Any failure leaves the current state and the launcher channels untouched.
            val (rows, tabs, playback) = try { repository.loadLanding() } catch (_: Throwable) { return@launch }
            // An empty result keeps the rows and tabs already shown, so one empty response does
            // not blank the home screen, while playbackContinue is always replaced.
            val nextRows = rows.ifEmpty { mutableState.value.homeRows }
            val nextTabs = tabs.ifEmpty { mutableState.value.tabs }
            mutableState.value = mutableState.value.copy(
                homeRows = nextRows,
                tabs = nextTabs,
                playbackContinue = playback,
                currentSiteBase = repository.currentSite()
            )
            // Channels are synced with the same rows put into state; a sync failure is ignored.
            runCatching { launcherChannels.sync(nextRows, playback) }
        }
    }

    fun changeServer(domain: String) {
        // An invalid domain only sets a message; pairing and the current device stay as they were.
        if (!repository.selectServer(domain)) {
            mutableState.value = mutableState.value.copy(message = "دامنه واردشده معتبر نیست.")
            return
        }
        // The running pairing is cancelled and the device cleared before the new server's config
        // loads.
        pairingJob?.cancel()
        mutableState.value = mutableState.value.copy(
            device = null,
            currentSiteBase = repository.currentSite()
        )
        viewModelScope.launch {
            loadConfig()
            if (repository.session.value == null) startPairing() else reload(showMessage = true)
        }
    }

}
