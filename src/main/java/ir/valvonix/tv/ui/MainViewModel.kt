/*
 * Keeps one MainUiState flow that the TV screens read, and changes it through actions that mostly
 * launch a coroutine in viewModelScope, set busy, call EhsanRepository, then copy the result or
 * the error into a new state. At startup it loads config, then either starts device pairing and
 * fetches a captcha or validates the stored session. A successful login, pairing or restore leads
 * to loadLanding, which fills home rows, tabs and continue items, mirrors them to launcher
 * channels, and replays any launcher request that arrived before a session existed. Playback
 * progress is saved per episode key through a shared mutex, and a sequence counter lets
 * onPlayerExit wait for the last save before it refreshes home data.
 */
package ir.valvonix.tv.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.ApiException
import ir.valvonix.tv.data.BrowseFilters
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.FilterOption
import ir.valvonix.tv.data.GenreCatalog
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.PairingPoll
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

/**
 * Within this class every update assigns a new MainUiState built by copy or the constructor, never
 * a changed instance, so collectors of state see each step as a whole value.
 */
class MainViewModel(
    internal val repository: EhsanRepository,
    internal val launcherChannels: LauncherChannelManager,
    private val playbackPreferences: SharedPreferences
) : ViewModel() {
    /**
     * Seeds the first state from what the repository already holds, so the session, domain and
     * recent usernames show before any network call returns.
     */
    internal val mutableState = MutableStateFlow(
        MainUiState(
            session = repository.session.value,
            serverDomain = repository.currentSite(),
            recentUsernames = repository.recentUsernames()
        )
    )
    val state: StateFlow<MainUiState> = mutableState.asStateFlow()
    /**
     * The coroutine that runs the current pairing; it is cancelled before a new pairing starts,
     * before password login, on server change and on logout.
     */
    private var pairingJob: Job? = null
    /**
     * Filters for the current browse list: openTab and openRow reset them to defaults,
     * filterBrowse replaces them, and browsePage and reload pass them again so paging keeps the
     * same filter.
     */
    private var browseFilters = BrowseFilters()
    /**
     * Set from the UI through setPlaybackActive; while true the fifteen-minute background refresh
     * skips its turn.
     */
    private var playbackActive = false
    /**
     * A launcher request kept while there is no session or the model is busy; loadLanding reads
     * it, clears it and opens it once.
     */
    private var pendingLauncherPostId: Long? = null
    private var pendingLauncherResume = false
    // Last time the home snapshot was refreshed; refreshes closer than two seconds apart are skipped.
    private var lastHomeSnapshotRefreshMs = 0L
    /**
     * Set after a genre catalog arrives, by showCategories or by reload on the categories page, so
     * later visits to categories do not fetch again.
     */
    private var genreCatalogLoaded = false
    /**
     * The running genre fetch; showCategories does not start a second one while it is active, and
     * reload on the categories page returns early during it.
     */
    private var genreLoadJob: Job? = null
    /**
     * Highest save sequence whose job reached its finally block, whether the save worked or
     * failed; it only grows because of max.
     */
    private var progressCommittedSequence = 0L
    /**
     * Counter of scheduled progress saves; onPlayerExit captures it and waits until
     * progressCommittedSequence catches up, e.g. three saves scheduled give 3 and the wait ends
     * once the job with sequence 3 finishes.
     */
    private var progressSaveSequence = 0L
    /**
     * Makes progress save jobs reach the repository one at a time, including jobs for different
     * keys.
     */
    private val progressSaveMutex = Mutex()
    /**
     * Latest waiting save job per progress key; scheduling a newer save for the same key cancels
     * the waiting one, so only the newest position is sent.
     */
    private val progressSaveJobs = mutableMapOf<String, Job>()
    /**
     * Last (position, duration, finished) triple the server accepted per key, used to skip sending
     * an identical snapshot again.
     */
    private val lastSuccessfulProgress = mutableMapOf<String, Triple<Long, Long, Boolean>>()
    /**
     * Per key, the reset token already sent with resetProgress set, so each token causes one reset
     * request.
     */
    private val successfulProgressResets = mutableMapOf<String, String>()

    /**
     * Config is loaded first so the pairing or session restore that follows sees the current
     * server config in state.
     */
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
            // The loop lasts as long as viewModelScope; each call still passes through the
            // two-second throttle in refreshHomeSnapshot.
            while (true) {
                delay(15 * 60_000L)
                if (!playbackActive && repository.session.value != null) refreshHomeSnapshot()
            }
        }
    }

    fun setPlaybackActive(active: Boolean) { playbackActive = active }
    /**
     * Silent refresh: any failure from loadLanding ends the coroutine without touching error or
     * busy, so the home screen keeps what it shows.
     */
    fun refreshHomeSnapshot() {
        if (repository.session.value == null) return
        val now = System.currentTimeMillis()
        // The timestamp is stored before the launch, so a second call within two seconds is
        // skipped even if the first request fails; calls at 0 ms and 1500 ms run once, a call at
        // 2000 ms runs again.
        if (now - lastHomeSnapshotRefreshMs < 2_000L) return
        lastHomeSnapshotRefreshMs = now
        viewModelScope.launch {
            val (rows, tabs, playback) = try { repository.loadLanding() } catch (_: Throwable) { return@launch }
            // Empty rows or tabs keep the previous ones so a sparse response does not blank the
            // screen, while continue items are replaced even when empty.
            val nextRows = rows.ifEmpty { mutableState.value.homeRows }
            val nextTabs = tabs.ifEmpty { mutableState.value.tabs }
            mutableState.value = mutableState.value.copy(
                homeRows = nextRows,
                tabs = nextTabs,
                continueItems = playback,
                serverDomain = repository.currentSite()
            )
            // A failure to update launcher channels is ignored and does not affect the state
            // already set.
            runCatching { launcherChannels.sync(nextRows, playback) }
        }
    }

    /**
     * An invalid domain leaves the current server in place and only shows a message; a valid one
     * switches the repository before anything else runs.
     */
    fun changeServer(domain: String) {
        if (!repository.selectServer(domain)) {
            mutableState.value = mutableState.value.copy(message = "دامنه واردشده معتبر نیست.")
            return
        }
        // Stops polling and clears the shown pairing so a code obtained before the switch is not
        // displayed.
        pairingJob?.cancel()
        mutableState.value = mutableState.value.copy(
            pairing = null,
            serverDomain = repository.currentSite()
        )
        // After config reloads for the new server, a missing session starts fresh pairing,
        // otherwise the current page reloads with the refresh message.
        viewModelScope.launch {
            loadConfig()
            if (repository.session.value == null) startPairing() else reload(showMessage = true)
        }
    }

    /**
     * Picks the repository call from the page being shown and then dispatches on the result type:
     * a Triple is landing data, and BrowsePage, GenreCatalog or ContentDetail replace their own
     * part of the state.
     */
    fun reload(showMessage: Boolean) {
        viewModelScope.launch {
            val page = mutableState.value.page
            // Leaves the categories page alone while showCategories is still fetching, to avoid
            // two genre requests.
            if (page == MainPage.CATEGORIES && genreLoadJob?.isActive == true) return@launch
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            if (page != MainPage.CATEGORIES) loadConfig()
            runCatching {
                when (page) {
                    // Reloads the same page number with the stored filters; if browse or detail is
                    // null the let yields null, no branch matches, and only busy and the message
                    // are updated.
                    MainPage.BROWSE -> mutableState.value.browse?.let { repository.browse(it.key, it.page, browseFilters) }
                    MainPage.CATEGORIES -> repository.genres()
                    MainPage.DETAIL -> mutableState.value.detail?.let { repository.details(it.card.id) }
                    else -> repository.loadLanding()
                }
            }.onSuccess { result ->
                when (result) {
                    is Triple<*, *, *> -> {
                        // The unchecked cast relies on loadLanding returning rows, tabs and
                        // continue cards in that order, which the other branches never produce as
                        // a Triple.
                        @Suppress("UNCHECKED_CAST")
                        val landing = result as Triple<List<HomeRow>, List<TvTab>, List<ContentCard>>
                        mutableState.value = mutableState.value.copy(homeRows = landing.first, tabs = landing.second, continueItems = landing.third)
                        // syncLanding runs in its own coroutine so it does not hold back clearing
                        // busy and showing the message.
                        viewModelScope.launch { syncLanding(landing) }
                    }
                    is BrowsePage -> mutableState.value = mutableState.value.copy(browse = result)
                    is GenreCatalog -> {
                        genreCatalogLoaded = true
                        mutableState.value = mutableState.value.copy(genreCatalog = result)
                    }
                    is ContentDetail -> mutableState.value = mutableState.value.copy(detail = result)
                }
                // The message text is also the key used after the delay to check that no newer
                // message replaced it.
                val message = if (showMessage) "اطلاعات اپ تازه شد." else null
                mutableState.value = mutableState.value.copy(busy = false, message = message, serverDomain = repository.currentSite())
                // Clear the message after three seconds unless another one replaced it.
                if (message != null) { delay(3_000); if (mutableState.value.message == message) mutableState.value = mutableState.value.copy(message = null) }
            }.onFailure(::showError)
        }
    }

    /**
     * Builds a tab on the fly whose key encodes type and value, e.g. type movie with value action
     * gives genre-movie-action, and opens it like any server tab.
     */
    fun openGenre(type: String, genre: FilterOption) {
        openTab(TvTab("genre-$type-${genre.value}", genre.label, 0L, ""))
    }

    /**
     * Switching to password mode does not cancel pairing; switching back starts pairing only when
     * no pairing is shown.
     */
    fun setPasswordMode(enabled: Boolean) {
        mutableState.value = mutableState.value.copy(loginWithPassword = enabled, error = null)
        if (!enabled && mutableState.value.pairing == null) startPairing()
    }

    /**
     * Cancels any earlier pairing job before launching the next, so two pairings do not run side
     * by side.
     */
    fun startPairing() {
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            // On success the expired flag is cleared and the new pairing is shown before polling
            // begins; a failure goes to the common error path and leaves busy false.
            runCatching { repository.startPairing() }
                .onSuccess { pairing ->
                    mutableState.value = mutableState.value.copy(pairingExpired = false, busy = false, pairing = pairing)
                    pollPairingUntilAuthorized(pairing)
                }
                .onFailure(::showError)
        }
    }

    /**
     * The fetched challenge replaces any earlier one; passwordLogin sends its id with the typed
     * code.
     */
    fun refreshCaptcha() {
        viewModelScope.launch {
            runCatching { repository.captcha() }
                .onSuccess { challenge -> mutableState.value = mutableState.value.copy(captcha = challenge) }
                .onFailure(::showError)
        }
    }

    /**
     * Checks input locally first: username and password must not be blank, the code must be
     * exactly four characters, and a challenge must be loaded, else only an error is shown.
     */
    fun passwordLogin(username: String, password: String, captchaCode: String, rememberMe: Boolean) {
        val challenge = mutableState.value.captcha
        if (username.isBlank() || password.isBlank() || captchaCode.length != 4 || challenge == null) {
            mutableState.value = mutableState.value.copy(
                error = "نام کاربری، رمز عبور و کد امنیتی چهاررقمی را وارد کنید.",
            )
            return
        }
        // Pairing stops before the login request is sent.
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.login(username, password, challenge.id, captchaCode, rememberMe) }
                .onSuccess { session ->
                    mutableState.value = mutableState.value.copy(
                        session = session,
                        busy = false,
                        recentUsernames = repository.recentUsernames(),
                    )
                    // loadLanding runs inside this coroutine, so home data loads right after the
                    // session is stored.
                    loadLanding()
                }
                .onFailure {
                    showError(it)
                    // Each failed attempt fetches a new challenge, so the next try is sent with a
                    // fresh captcha id.
                    refreshCaptcha()
                }
        }
    }

    /**
     * Ids of zero or below are ignored; a later request overwrites an earlier pending one, and
     * only loadLanding replays the pending one.
     */
    fun openFromLauncher(postId: Long, resume: Boolean = false) {
        if (postId <= 0) return
        // Without a session or while busy, remember the request for later.
        if (mutableState.value.session == null || mutableState.value.busy) {
            pendingLauncherPostId = postId
            pendingLauncherResume = resume
            return
        }
        pendingLauncherPostId = null
        pendingLauncherResume = false
        // Passing null progress makes continueWatching read the position from the server.
        if (resume) continueWatching(postId, null) else openDetail(postId)
    }

    /**
     * Going home also asks for a throttled background refresh of the landing data.
     */
    fun goHome() {
        mutableState.value = mutableState.value.copy(page = MainPage.HOME, error = null)
        refreshHomeSnapshot()
    }

    /**
     * Clears the open detail, so returnToDetail later has to load it again.
     */
    fun showSearch() { mutableState.value = mutableState.value.copy(page = MainPage.SEARCH, detail = null, error = null) }

    fun showAdvancedSearch() {
        mutableState.value = mutableState.value.copy(page = MainPage.ADVANCED_SEARCH, detail = null, error = null)
        // Options are fetched once; if the server returns no genres the check fails and they are
        // fetched again on the next visit.
        if (mutableState.value.advancedOptions.genres.isNotEmpty()) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            runCatching { repository.advancedSearchOptions() }
                .onSuccess { mutableState.value = mutableState.value.copy(busy = false, advancedOptions = it) }
                .onFailure(::showError)
        }
    }
    fun showWatchlist() { mutableState.value = mutableState.value.copy(page = MainPage.WATCHLIST, error = null) }
    /**
     * The sessions list is loaded for password logins; other login methods open the profile
     * without it.
     */
    fun showProfile() {
        mutableState.value = mutableState.value.copy(page = MainPage.PROFILE, error = null)
        if (mutableState.value.session?.loginMethod == "password") refreshSessions()
    }

    /**
     * Updates the user's session count from the list size, e.g. three sessions returned set
     * sessionCount to 3, and stores the list itself.
     */
    fun refreshSessions() {
        val session = mutableState.value.session ?: return
        if (session.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.sessions() }.onSuccess { sessions ->
                val current = mutableState.value.session
                mutableState.value = mutableState.value.copy(
                    session = current?.let { it.copy(user = it.user.copy(sessionCount = sessions.size)) },
                    activeSessions = sessions,
                )
            }.onFailure(::showError)
        }
    }

    /**
     * After a session is removed the list is fetched again so the count and list match the server.
     */
    fun deleteSession(sessionId: String) {
        val session = mutableState.value.session ?: return
        if (session.loginMethod != "password") return
        viewModelScope.launch {
            runCatching { repository.deleteSession(sessionId) }.onSuccess {
                mutableState.value = mutableState.value.copy(message = "نشست انتخاب\u200cشده حذف شد.")
                refreshSessions()
            }.onFailure(::showError)
        }
    }

    /**
     * Two guards stop duplicate fetches: a catalog already loaded, or a fetch still running.
     */
    fun showCategories() {
        mutableState.value = mutableState.value.copy(page = MainPage.CATEGORIES, error = null)
        if (genreCatalogLoaded || genreLoadJob?.isActive == true) return
        genreLoadJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            val result = runCatching { repository.genres() }
            result.onSuccess { genres ->
                genreCatalogLoaded = true
                val value = mutableState.value
                mutableState.value = value.copy(
                    // Only clear the busy flag while the categories page is still shown.
                    busy = value.page != MainPage.CATEGORIES && value.busy,
                    genreCatalog = genres,
                )
            }
            // An error is shown only if the user is still on categories; genreCatalogLoaded stays
            // false, so the next visit tries again.
            result.onFailure {
                if (mutableState.value.page == MainPage.CATEGORIES) showError(it)
            }
        }
    }

    fun showSettings() {
        mutableState.value = mutableState.value.copy(page = MainPage.SETTINGS, error = null)
    }

    fun showGuide() {
        mutableState.value = mutableState.value.copy(page = MainPage.GUIDE, error = null)
    }

    /**
     * Resets filters and shows a placeholder page with the tab key and title, no items and page 1
     * of 1, so the browse screen appears before the data arrives.
     */
    fun openTab(tab: TvTab) {
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                page = MainPage.BROWSE,
                busy = true,
                error = null,
                browse = BrowsePage(tab.key, tab.title, emptyList(), 1, 1),
            )
            // The request passes only the key, so page and filters take the repository defaults.
            runCatching { repository.browse(tab.key) }.onSuccess { page ->
                mutableState.value = mutableState.value.copy(
                    page = MainPage.BROWSE,
                    busy = false,
                    browse = page,
                )
            }.onFailure(::showError)
        }
    }

    /**
     * Same flow as openTab, using a home row's key and title.
     */
    fun openRow(row: HomeRow) {
        browseFilters = BrowseFilters()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                busy = true,
                error = null,
                page = MainPage.BROWSE,
                browse = BrowsePage(row.key, row.title, emptyList(), 1, 1)
            )
            runCatching { repository.browse(row.key) }
                .onSuccess { mutableState.value = mutableState.value.copy(busy = false, page = MainPage.BROWSE, browse = it) }
                .onFailure(::showError)
        }
    }

    fun browsePage(page: Int) {
        val browse = mutableState.value.browse ?: return
        val key = browse.key
        // Requests outside 1..pages are ignored, e.g. with 5 pages a request for page 6 or 0 does
        // nothing; a blank key is ignored too.
        if (key.isBlank() || page !in 1..browse.pages) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching {
                // Pages of an advanced search are fetched with the filters stored by
                // advancedSearch; other keys use browse with the stored browseFilters.
                if (key == "advanced-search") {
                    repository.advancedSearch(mutableState.value.advancedFilters, page)
                } else {
                    repository.browse(key, page, browseFilters)
                }
            }
                .onSuccess { mutableState.value = mutableState.value.copy(busy = false, browse = it) }
                .onFailure(::showError)
        }
    }

    /**
     * New filters always start from page 1, and browsePage reuses them for later pages.
     */
    fun filterBrowse(genre: String, year: String, minImdb: Float, sort: String) {
        val browse = mutableState.value.browse ?: return
        browseFilters = BrowseFilters(genre = genre, year = year, minImdb = minImdb, sort = sort)
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.browse(browse.key, 1, browseFilters) }
                .onSuccess { mutableState.value = mutableState.value.copy(busy = false, browse = it) }
                .onFailure(::showError)
        }
    }

    /**
     * The card leaves the local continue list only after the server delete succeeds.
     */
    fun removeContinue(card: ContentCard) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.deleteProgress(card.id) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        continueItems = mutableState.value.continueItems.filterNot { it.id == card.id },
                        message = "از ادامه تماشا حذف شد."
                    )
                }
                .onFailure(::showError)
        }
    }

    /**
     * The public form passes the card's own progress, so no extra progress request is needed.
     */
    fun continueWatching(card: ContentCard) = continueWatching(card.id, card.progress)

    /**
     * Builds a PlaybackSelection at the saved position and puts it into resumeSelection for the UI
     * to start; any error message raised here reaches the user through showError.
     */
    private fun continueWatching(
        postId: Long,
        knownProgress: WatchProgress?,
    ) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching {
                val detail = repository.details(postId)
                // Uses the known progress if given, else the first entry from the server, else
                // fails with a message.
                val progress = knownProgress
                    ?: repository.progress(postId).firstOrNull()
                    ?: error("زمان ادامه تماشا پیدا نشد.")
                val playback = detail.playback
                // Season and episode are matched by number; when none matches, or the item has no
                // seasons, both stay null and the film versions are used.
                val season = playback?.seasons?.firstOrNull { it.number == progress.seasonNo }
                val episode = season?.episodes?.firstOrNull { it.number == progress.episodeNo }
                // Prefers the saved version number if it is available, else the first available
                // version, else fails.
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
                // Matching is by substring on quality or label, e.g. preferences 720, 480, 1080
                // against 480p and 1080p: 720 matches nothing, 480 matches 480p; if none match,
                // the first quality is taken.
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
                    variant = version,
                    quality = quality,
                    startPositionMs = progress.positionMs,
                )
            }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        resumeSelection = it,
                    )
                }
                .onFailure(::showError)
        }
    }

    /**
     * The UI calls this after acting on the selection so the same resume is not started twice.
     */
    fun consumeResumeSelection() {
        mutableState.value = mutableState.value.copy(resumeSelection = null)
    }

    fun search(query: String) {
        val cleanQuery = query.trim()
        // The query is trimmed first, so " a " becomes "a" and is rejected as shorter than two
        // characters.
        if (cleanQuery.length < 2) {
            mutableState.value = mutableState.value.copy(error = "حداقل دو حرف وارد کنید.")
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.search(cleanQuery) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        page = MainPage.SEARCH,
                        browse = it,
                    )
                }
                .onFailure { showError(it) }
        }
    }

    fun advancedSearch(filters: AdvancedSearchFilters) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                busy = true,
                error = null,
                advancedFilters = filters,
            )
            runCatching { repository.advancedSearch(filters) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        page = MainPage.ADVANCED_SEARCH,
                        browse = it,
                    )
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * The detail request must succeed; a progress failure becomes an empty list and a comments
     * failure becomes null, so the page still opens without them.
     */
    fun openDetail(postId: Long) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, commentFormMessage = null)
            runCatching {
                val detail = repository.details(postId)
                val progress = runCatching { repository.progress(postId) }.getOrDefault(emptyList())
                val comments = runCatching { repository.comments(postId) }.getOrNull()
                Triple(detail, progress, comments)
            }.onSuccess { (detail, progress, comments) ->
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    page = MainPage.DETAIL,
                    detail = detail,
                    progress = progress,
                    commentsPage = comments,
                    isSubmittingComment = false
                )
            }.onFailure(::showError)
        }
    }

    /**
     * Needs an open detail; text shorter than two characters after trimming is rejected. Outcomes
     * go to the comment form fields, not the global error.
     */
    fun submitComment(content: String) {
        val card = mutableState.value.detail?.card ?: return
        val text = content.trim()
        if (text.length < 2) {
            mutableState.value = mutableState.value.copy(commentFormMessage = "متن دیدگاه خیلی کوتاه است.")
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isSubmittingComment = true, commentFormMessage = null)
            runCatching { repository.submitComment(card.id, text) }
                .onSuccess { result ->
                    // Reload the list only when the new comment is already approved; otherwise keep the current page.
                    val comments = if (result.status == "approved") {
                        // If this reload fails, comments is null and the current page stays.
                        runCatching { repository.comments(card.id) }.getOrNull()
                    } else {
                        null
                    }
                    mutableState.value = mutableState.value.copy(
                        isSubmittingComment = false,
                        commentsPage = comments ?: mutableState.value.commentsPage,
                        commentResultMessage = result.message
                    )
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(
                        isSubmittingComment = false,
                        commentFormMessage = error.message ?: "ارسال دیدگاه انجام نشد."
                    )
                }
        }
    }

    fun loadMoreComments() {
        val postId = mutableState.value.detail?.card?.id ?: return
        val current = mutableState.value.commentsPage ?: return
        // Stops when a load is running or the last page is reached, e.g. page 5 of 5.
        if (mutableState.value.commentsBusy || current.page >= current.pages) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(commentsBusy = true)
            // The next page's items are appended to those loaded, e.g. from page 2 of 5 it asks
            // for page 3 and keeps items of pages 1 to 3; a failure only clears commentsBusy.
            runCatching { repository.comments(postId, current.page + 1) }.onSuccess { next ->
                mutableState.value = mutableState.value.copy(
                    commentsBusy = false,
                    commentsPage = next.copy(items = current.items + next.items)
                )
            }.onFailure {
                mutableState.value = mutableState.value.copy(commentsBusy = false)
            }
        }
    }

    /**
     * If the open detail has this id it is shown again without a request; otherwise it is fetched.
     */
    fun returnToDetail(postId: Long) {
        if (mutableState.value.detail?.card?.id?.toLong() == postId) {
            mutableState.value = mutableState.value.copy(page = MainPage.DETAIL, error = null)
        } else {
            openDetail(postId)
        }
    }

    fun onPlayerExit(postId: Long?) {
        postId?.let(::returnToDetail)
        // Captured before the launch, so saves scheduled after exit are not waited for; with no
        // saves both counters are 0 and the loop is skipped.
        val requestedSave = progressSaveSequence
        viewModelScope.launch {
            // Wait up to 8 seconds for the pending progress save before refreshing the landing data.
            var attempts = 0
            // Example: requestedSave 4 and committed 3 keep polling every 100 ms until the save
            // job with sequence 4 finishes or the attempt limit is reached.
            while (progressCommittedSequence < requestedSave && attempts < 80) {
                delay(100)
                attempts += 1
            }
            // A failed landing request is ignored here; empty rows or tabs keep the previous ones.
            runCatching { repository.loadLanding() }.onSuccess { (rows, tabs, hero) ->
                val currentRows = rows.ifEmpty { mutableState.value.homeRows }
                val currentTabs = tabs.ifEmpty { mutableState.value.tabs }
                mutableState.value = mutableState.value.copy(
                    homeRows = currentRows,
                    continueItems = hero,
                    tabs = currentTabs,
                    serverDomain = repository.currentSite()
                )
                viewModelScope.launch { syncPlayerExit(currentRows, hero) }
            }
        }
    }

    fun toggleWatchlist() {
        val detail = mutableState.value.detail ?: return
        // The target flag comes from the detail captured now, and on success that same detail is
        // copied with the new flag.
        val desired = !detail.inWatchlist
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.setWatchlist(detail.card!!.id, desired) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        detail = detail.copy(inWatchlist = desired),
                        message = if (desired) "به لیست تماشا اضافه شد." else "از لیست تماشا حذف شد."
                    )
                }
                .onFailure(::showError)
        }
    }

    /**
     * JSONException thrown by DownloadStore.add propagates to the caller; nothing here catches it.
     */
    @Throws(JSONException::class)
    fun addDownload(selection: PlaybackSelection) {
        val user = mutableState.value.session?.user ?: return
        // Both the chosen quality and its variant must be downloadable, otherwise an error is
        // shown and nothing is queued.
        if (!selection.quality.downloadable || !selection.variant.downloadable) {
            mutableState.value = mutableState.value.copy(error = "این کیفیت امکان دانلود ندارد.")
            return
        }
        // Adds the item synchronously on the calling thread, tagged with the signed-in user's id.
        DownloadStore.add(selection, user.id)
        mutableState.value = mutableState.value.copy(message = "دانلود به صف اضافه شد.")
    }

    /**
     * Updates local progress and continue items at once, then schedules a server save unless the
     * same snapshot was already stored; a duration of zero or below is ignored.
     */
    fun saveProgress(selection: PlaybackSelection, positionMs: Long, durationMs: Long, completed: Boolean) {
        if (durationMs <= 0L) return
        // At 95% or more the item counts as finished: duration 100000 and position 96000 gives
        // 0.96, so position becomes 100000 and percent 100; position 40000 gives percent 40, and a
        // negative position is clamped to 0.
        val finished = completed || positionMs.toDouble() / durationMs >= 0.95
        val normalizedPosition = if (finished) durationMs else positionMs.coerceIn(0L, durationMs)
        val percent = ((normalizedPosition.toDouble() / durationMs) * 100.0).toFloat().coerceIn(0f, 100f)
        // The episode key is used when present, else the episode number, e.g. post 12, season 1,
        // blank key, episode 3, version 2 gives 12:1:3:2.
        val episodeToken = selection.episodeKey.takeIf { it.isNotBlank() } ?: selection.episodeNo.toString()
        val progressKey = "${selection.postId}:${selection.seasonNo}:$episodeToken:${selection.versionNo}"
        val saved = WatchProgress(
            postId = selection.postId,
            itemType = selection.itemType,
            seasonNo = selection.seasonNo,
            episodeNo = selection.episodeNo,
            versionNo = selection.versionNo,
            positionMs = normalizedPosition,
            durationMs = durationMs,
            percent = percent,
            completed = finished,
            episodeKey = selection.episodeKey
        )
        // Drops any older entry for the same post, season, episode token and version so the new
        // one replaces it at the front of the list.
        val progress = mutableState.value.progress.filterNot { existing ->
            val existingEpisodeToken = existing.episodeKey.takeIf { it.isNotBlank() } ?: existing.episodeNo.toString()
            existing.postId == saved.postId &&
                existing.seasonNo == saved.seasonNo &&
                existingEpisodeToken == episodeToken &&
                existing.versionNo == saved.versionNo
        }
        // A finished item leaves continue watching; an unfinished one moves to the front with its
        // new progress.
        val continueItems = if (saved.completed) {
            mutableState.value.continueItems.filterNot { it.id == selection.postId }
        } else {
            listOf(selection.detail.card.copy(progress = saved)) +
                mutableState.value.continueItems.filterNot { it.id == selection.postId }
        }
        mutableState.value = mutableState.value.copy(progress = listOf(saved) + progress, continueItems = continueItems)

        // Skip the save when this exact snapshot was already stored and no reset is pending.
        val progressSnapshot = Triple(normalizedPosition, durationMs, finished)
        val progressResetToken = selection.progressResetId
        // With no reset token, or a token already applied for this key, an equal snapshot means
        // nothing new to send; with an unapplied token the save goes out even if the snapshot is
        // equal.
        val higherProgressIsFresh = progressResetToken.isBlank() ||
            successfulProgressResets[progressKey] == progressResetToken
        if (higherProgressIsFresh && lastSuccessfulProgress[progressKey] == progressSnapshot) return
        val sequence = progressSaveSequence + 1
        progressSaveSequence = sequence
        // Cancels a waiting save for the same key so only the newest position is sent.
        progressSaveJobs.remove(progressKey)?.cancel()
        // Started lazily so the job is stored in the map before its body runs, which the identity
        // check inside relies on.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            progressSaveMutex.withLock {
                // Once it holds the lock the job removes itself from the map, so a newer save for
                // this key no longer cancels a request already in flight.
                if (progressSaveJobs[progressKey] === coroutineContext[Job]) {
                    progressSaveJobs.remove(progressKey)
                }
                try {
                    // Recomputed under the lock because an earlier job for the same key may have
                    // applied the token or stored this snapshot while this one waited.
                    val allowReset = progressResetToken.isNotBlank() &&
                        successfulProgressResets[progressKey] != progressResetToken
                    if (!allowReset && lastSuccessfulProgress[progressKey] == progressSnapshot) return@withLock
                    repository.saveProgress(
                        selection = selection,
                        positionMs = normalizedPosition,
                        durationMs = durationMs,
                        completed = finished,
                        resetProgress = allowReset
                    )
                    // Token and snapshot are recorded only after the repository call returns.
                    if (allowReset) {
                        successfulProgressResets[progressKey] = progressResetToken
                    }
                    lastSuccessfulProgress[progressKey] = progressSnapshot
                    // syncContinueItems runs in a new coroutine so the mutex is released without
                    // waiting for it.
                    if (finished) {
                        viewModelScope.launch { syncContinueItems() }
                    }
                } catch (cancellation: CancellationException) {
                    // Rethrown so cancelling the job still ends it; the finally block runs either
                    // way.
                    throw cancellation
                } catch (_: Exception) {
                    // Failures are swallowed; the snapshot stays unrecorded, so a later call saves again.
                } finally {
                    // max keeps the counter from going down when jobs finish out of order, e.g.
                    // job 5 finishing before job 4 leaves it at 5.
                    progressCommittedSequence = max(progressCommittedSequence, sequence)
                }
            }
        }
        progressSaveJobs[progressKey] = job
        job.start()
        // Removes the map entry only if it still points at this job and not at a newer save for
        // the same key.
        job.invokeOnCompletion {
            if (progressSaveJobs[progressKey] === job) {
                progressSaveJobs.remove(progressKey)
            }
        }
    }

    /**
     * Uses 168 hours when config is missing or has no refresh value.
     */
    fun canPlayOffline(): Boolean = repository.canUseOffline(
        mutableState.value.config?.offlineEntitlementRefreshHours ?: 168
    )

    /**
     * Failures of server logout or launcher clearing are ignored, so the local state is reset in
     * any case.
     */
    fun logout() {
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            runCatching { repository.logout() }
            runCatching { launcherChannels.clear() }
            // A new state keeps config, domain and recent usernames and drops session, pages and
            // data; pairing then starts for the next login.
            mutableState.value = MainUiState(
                starting = false,
                config = mutableState.value.config,
                serverDomain = repository.currentSite(),
                recentUsernames = repository.recentUsernames(),
            )
            startPairing()
        }
    }

    fun dismissNotice() {
        mutableState.value = mutableState.value.copy(message = null, error = null)
    }

    /**
     * A failed config request leaves the previous config in state and shows nothing.
     */
    private suspend fun loadConfig() {
        runCatching { repository.config() }.onSuccess { config ->
            mutableState.value = mutableState.value.copy(config = config, serverDomain = repository.currentSite())
        }
    }

    /**
     * On success the session is read again from the repository and landing data loads in the same
     * coroutine; on a non-auth failure the landing data is not loaded.
     */
    private suspend fun restoreSession() {
        runCatching { repository.validateSession() }
            .onSuccess {
                mutableState.value = mutableState.value.copy(busy = false, session = repository.session.value)
                loadLanding()
            }
            .onFailure { error ->
                // Only an authorization failure drops the saved session; other errors keep it.
                when {
                    error is ApiException && error.statusCode in setOf(401, 403) -> {
                        repository.clearLocalSession()
                        runCatching { launcherChannels.clear() }
                        mutableState.value = mutableState.value.copy(busy = false, session = null)
                        startPairing()
                    }
                    else -> {
                        mutableState.value = mutableState.value.copy(
                            session = repository.session.value,
                            busy = false,
                            message = "ارتباط با سرور موقتاً برقرار نشد. ورود شما حفظ شده است؛ دوباره تلاش کنید.",
                        )
                    }
                }
            }
    }

    /**
     * Polls at the server's interval until the code is authorized, fails with expired or revoked,
     * or the time runs out; the job is stored in pairingJob so startPairing, logout and login can
     * stop it.
     */
    private fun pollPairing(pairing: DevicePairing) {
        pairingJob = viewModelScope.launch {
            var remaining = pairing.expiresInSeconds
            // Polling never runs faster than every three seconds, e.g. an interval of 1 becomes 3.
            var interval = pairing.pollingIntervalSeconds.coerceAtLeast(3)

            while (isActive && remaining > 0) {
                delay(interval * 1_000L)
                // The remaining time counts down by the interval used, e.g. 300 seconds at 5
                // seconds allow up to 60 polls.
                remaining -= interval

                runCatching { repository.pollPairing(pairing.deviceCode) }
                    .onSuccess { status ->
                        if (status is PairingPoll.Authorized) {
                            // An authorized device gets a new state with only config, domain and
                            // session, which clears any pairing code and error.
                            mutableState.value = MainUiState(
                                starting = false,
                                config = mutableState.value.config,
                                serverDomain = repository.currentSite(),
                                session = status.session,
                            )
                            loadLanding()
                            return@launch
                        }
                        // Each pending reply replaces the interval, so the server can slow the
                        // polling down.
                        interval = (status as PairingPoll.Pending).retryAfterSeconds.coerceAtLeast(3)
                        // The shown pairing reflects the time left and the current interval after
                        // each pending reply.
                        mutableState.value = mutableState.value.copy(
                            pairing = mutableState.value.pairing?.copy(
                                expiresInSeconds = remaining,
                                pollingIntervalSeconds = interval,
                            ),
                        )
                    }
                    .onFailure { error ->
                        mutableState.value = mutableState.value.copy(error = error.message)
                        // Other failures leave the error on screen and polling continues;
                        // startPairing here cancels pairingJob, which is this coroutine, and the
                        // return ends it.
                        if (error is ApiException && error.apiCode in setOf("expired", "revoked")) {
                            startPairing()
                            return@launch
                        }
                    }
            }

            // When the time is up without authorization a new code is requested.
            if (isActive) startPairing()
        }
    }

    /**
     * Runs in the caller's coroutine; the three parts of the result are stored as home rows, tabs
     * and continue items.
     */
    suspend fun loadLanding() {
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        runCatching { repository.loadLanding() }
            .onSuccess { (trending, updates, favorites) ->
                val launcherPostId = pendingLauncherPostId
                val launcherResume = pendingLauncherResume
                val currentPage = mutableState.value.page
                mutableState.value = mutableState.value.copy(
                    starting = false,
                    busy = false,
                    session = repository.session.value,
                    homeRows = trending,
                    tabs = updates,
                    continueItems = favorites,
                    // Stay on the current page while a detail is open or a launcher request is pending.
                    page = if (currentPage == MainPage.DETAIL || launcherPostId != null) {
                        currentPage
                    } else {
                        MainPage.HOME
                    },
                )
                viewModelScope.launch {
                    runCatching { launcherChannels.sync(trending, favorites) }
                }
                // The pending request is cleared before it opens, so it runs once.
                if (launcherPostId != null) {
                    pendingLauncherPostId = null
                    pendingLauncherResume = false
                    if (launcherResume) continueWatching(launcherPostId, null) else openDetail(launcherPostId)
                }
            }
            .onFailure(::showError)
    }

    /**
     * Clears starting and busy so spinners stop, and shows the error message or a fallback text
     * when it has none.
     */
    private fun showError(error: Throwable) {
        mutableState.value = mutableState.value.copy(
            starting = false,
            busy = false,
            error = error.message ?: "خطای ناشناخته",
        )
    }

    /**
     * Builds MainViewModel from the given dependencies for any requested class; the cast is
     * unchecked.
     */
    class Factory(
        private val repository: EhsanRepository,
        private val launcherChannels: LauncherChannelManager,
        private val playbackPreferences: SharedPreferences,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(repository, launcherChannels, playbackPreferences) as T
    }
}
