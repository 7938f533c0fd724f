package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.ApiException
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.launcher.LauncherChannelManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(
    private val repository: EhsanRepository,
    private val launcherChannels: LauncherChannelManager,
) : ViewModel() {
    private val _state = MutableStateFlow(MainUiState())

    private var pairingJob: Job? = null
    fun logout() {
        // Cancelling first stops an in-flight poll from saving a session after logout.
        pairingJob?.cancel()
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // Failures here are ignored so the local state is still reset.
            runCatching { repository.logout() }
            runCatching { launcherChannels.clear() }
            _state.value = MainUiState(
                loading = false,
                config = _state.value.config,
                site = repository.currentSite(),
                recentUsernames = repository.recentUsernames(),
            )
            startPairing()
        }
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null, error = null)
    }

    private suspend fun loadConfig() {
        runCatching { repository.config() }.onSuccess { config ->
            _state.value = _state.value.copy(config = config, site = repository.currentSite())
        }
    }

    private suspend fun restoreSession() {
        runCatching { repository.validateSession() }
            .onSuccess {
                _state.value = _state.value.copy(loading = false, session = repository.session.value)
                loadLanding()
            }
            .onFailure { error ->
                // Only an authorization failure drops the saved session; other errors keep it.
                when {
                    error is ApiException && error.statusCode in setOf(401, 403) -> {
                        repository.clearLocalSession()
                        runCatching { launcherChannels.clear() }
                        _state.value = _state.value.copy(loading = false, session = null)
                        startPairing()
                    }
                    else -> {
                        _state.value = _state.value.copy(
                            session = repository.session.value,
                            loading = false,
                            notice = "ارتباط با سرور موقتاً برقرار نشد. ورود شما حفظ شده است؛ دوباره تلاش کنید.",
                        )
                    }
                }
            }
    }

    private fun pollPairing(pairing: DevicePairing) {
        pairingJob = viewModelScope.launch {
            var remaining = pairing.expiresInSeconds
            // The poll interval never drops below 3 seconds. With expiresInSeconds 600 and an
            // interval of 5, the loop polls at most 120 times unless a server reply resets the
            // countdown.
            var interval = pairing.pollIntervalSeconds.coerceAtLeast(3)

            while (isActive && remaining > 0) {
                delay(interval * 1_000L)
                remaining -= interval

                runCatching { repository.pollPairing(pairing.code, pairing.pollToken) }
                    .onSuccess { status ->
                        if (status.authorized && status.session != null) {
                            repository.saveSession(status.session)
                            _state.value = MainUiState(
                                loading = false,
                                config = _state.value.config,
                                site = repository.currentSite(),
                                session = _state.value.session,
                            )
                            loadLanding()
                            // Returning ends the loop and skips the restart below.
                            return@launch
                        }
                        // Each reply replaces the interval and remaining time, so the server can
                        // extend or shorten the pairing window.
                        interval = status.pollIntervalSeconds.coerceAtLeast(3)
                        remaining = status.expiresInSeconds
                        _state.value = _state.value.copy(
                            pairing = _state.value.pairing?.copy(
                                expiresInSeconds = remaining,
                                pollIntervalSeconds = interval,
                            ),
                            notice = errorMessage(status.errorCode, status.message),
                        )
                        // These codes end this pairing for good, so a new one starts at once.
                        if (status.errorCode in setOf("expired", "revoked")) {
                            startPairing()
                            return@launch
                        }
                    }
                    .onFailure { error ->
                        _state.value = _state.value.copy(error = error.userMessage())
                    }
            }

            // Reached only when the countdown runs out without authorization, so a fresh pairing
            // code is requested. The isActive check keeps a cancelled job, as on logout, from
            // starting a new pairing.
            if (isActive) startPairing()
        }
    }

}
