/*
 * Polls a device code until the server authorizes it or its lifetime passes, then either stores
 * the session and loads the landing screen or flags the pairing as expired with an error.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ApiException
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.PairingPoll
import kotlinx.coroutines.delay

internal suspend fun MainViewModel.pollPairingUntilAuthorized(pairing: DevicePairing) {
    // Deadline in milliseconds; expiresInSeconds 600 puts it ten minutes from now.
    val deadline = System.currentTimeMillis() + pairing.expiresInSeconds * 1000L
    var interval = pairing.pollingIntervalSeconds
    while (System.currentTimeMillis() < deadline) {
        // Sleeps before every poll, at least 2 seconds even if the server suggests less.
        delay(maxOf(interval, 2) * 1000L)
        try {
            when (val poll = repository.pollPairing(pairing.deviceCode)) {
                is PairingPoll.Authorized -> {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        session = poll.session,
                        pairing = null,
                    )
                    loadLanding()
                    return
                }
                is PairingPoll.Pending -> interval = poll.retryAfterSeconds
            }
        } catch (error: ApiException) {
            // An expired device code ends polling right away; other API errors retry on the next interval.
            if (error.apiCode.contains("expired")) break
        } catch (error: Exception) {
            // Other failures wait 3 more seconds on top of the next interval.
            delay(3000)
        }
    }
    mutableState.value = mutableState.value.copy(
        pairing = null,
        pairingExpired = true,
        error = "زمان کد اتصال تمام شد؛ کد تازه بگیرید.",
    )
}
