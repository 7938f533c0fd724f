package ir.valvonix.tv

import androidx.test.core.app.ApplicationProvider
import ir.valvonix.tv.data.PairingPoll
import ir.valvonix.tv.standin.ApiStandIn
import kotlinx.coroutines.runBlocking

/**
 * Signs the user in through the app's own repository, as an earlier run of the app would have
 * (device pairing approved on a phone), so the next start restores the session.
 */
fun signIn(server: ApiStandIn, username: String, paid: Boolean = false) {
    if (paid) server.grantSubscription(username)
    val app = ApplicationProvider.getApplicationContext<ValvoNixApplication>()
    app.repository.selectServer(server.domain)
    runBlocking {
        val pairing = app.repository.startPairing()
        approveOnPhone(server, pairing.userCode, username, "$username-pass")
        check(app.repository.pollPairing(pairing.deviceCode) is PairingPoll.Authorized)
    }
}

/** MainActivity started with a saved session, showing home. */
fun signedInApp(server: ApiStandIn, username: String = "sara", paid: Boolean = false): AppDriver {
    signIn(server, username, paid)
    return AppDriver(server = server).also { it.waitFor("پیشنهادهای ویژه") }
}

/**
 * A minute of شب‌های تهران watched in the given quality, as the player screen reports it, then the
 * player closed.
 */
fun AppDriver.watchedAMinuteOfTheFilm(quality: String) {
    press("شب‌های تهران")
    waitFor(quality)
    val detail = viewModel.state.value.detail!!
    val variant = detail.playback!!.filmVersions.first()
    viewModel.saveProgress(ir.valvonix.tv.data.PlaybackSelection(detail, null, null, variant, variant.qualities.first { it.label == quality }), 60_000, 600_000, false)
    viewModel.onPlayerExit(101)
}
