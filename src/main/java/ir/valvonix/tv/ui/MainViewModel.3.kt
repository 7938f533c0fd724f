package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val repository = EhsanRepository()
    private val mutableState = MutableStateFlow(MainUiState())
    private var pairingJob: Job? = null
    private var pendingLauncherPostId: Long? = null
    private var pendingLauncherResume: Boolean = false

    fun refreshCaptcha() {
        viewModelScope.launch {
            runCatching { repository.captcha() }
                .onSuccess { challenge -> mutableState.value = mutableState.value.copy(captcha = challenge) }
                .onFailure(::showError)
        }
    }

    fun passwordLogin(username: String, password: String, captchaCode: String, rememberMe: Boolean) {
        // Read before launching, so the challenge id sent is the one shown when the user
        // submitted, even if a refresh replaces it meanwhile.
        val challenge = mutableState.value.captcha
        // Checked locally with no network call: the code must be exactly four characters, and a
        // challenge must already be loaded.
        if (username.isBlank() || password.isBlank() || captchaCode.length != 4 || challenge == null) {
            mutableState.value = mutableState.value.copy(
                lastError = "نام کاربری، رمز عبور و کد امنیتی چهاررقمی را وارد کنید.",
            )
            return
        }
        // Cancels any running pairing job so it cannot finish while this password login is in
        // progress.
        pairingJob?.cancel()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loggingIn = true, lastError = null)
            runCatching { repository.login(username, password, challenge.id, captchaCode, rememberMe) }
                .onSuccess { session ->
                    mutableState.value = mutableState.value.copy(
                        session = session,
                        loggingIn = false,
                        recentUsernames = repository.recentUsernames(),
                    )
                    loadLanding()
                }
                .onFailure {
                    showError(it)
                    // Every failed attempt fetches a fresh challenge for the next try.
                    refreshCaptcha()
                }
        }
    }

    fun openFromLauncher(postId: Long, resume: Boolean = false) {
        // Non-positive ids are dropped and never replace a pending request.
        if (postId <= 0) return
        // Without a session or while busy, remember the request for later.
        if (mutableState.value.session == null || mutableState.value.busy) {
            // Only the latest request is kept, and a later call overwrites it.
            pendingLauncherPostId = postId
            pendingLauncherResume = resume
            return
        }
        // Cleared so a request handled here is not replayed later.
        pendingLauncherPostId = null
        pendingLauncherResume = false
        if (resume) continueWatching(postId) else openDetail(postId)
    }

    fun goHome() {
        mutableState.value = mutableState.value.copy(page = MainPage.HOME, lastError = null)
        refreshHomeSnapshot()
    }

    fun showSearch() { mutableState.value = mutableState.value.copy(page = MainPage.SEARCH, detail = null, lastError = null) }

    fun showAdvancedSearch() {
        mutableState.value = mutableState.value.copy(page = MainPage.ADVANCED_SEARCH, detail = null, lastError = null)
        // Non-empty genres mean the options are loaded, so an empty genre list from the server
        // refetches on every visit.
        if (mutableState.value.advancedOptions.genres.isNotEmpty()) return
        viewModelScope.launch {
            // The loggingIn flag is reused as the loading indicator here.
            mutableState.value = mutableState.value.copy(loggingIn = true)
            runCatching { repository.advancedSearchOptions() }
                .onSuccess { mutableState.value = mutableState.value.copy(loggingIn = false, advancedOptions = it) }
                .onFailure(::showError)
        }
    }
    fun showWatchlist() { mutableState.value = mutableState.value.copy(page = MainPage.WATCHLIST, lastError = null) }
    fun showProfile() {
        mutableState.value = mutableState.value.copy(page = MainPage.PROFILE, lastError = null)
        // The session list is refreshed only for password logins.
        if (mutableState.value.session?.loginMethod == "password") refreshSessions()
    }
}
