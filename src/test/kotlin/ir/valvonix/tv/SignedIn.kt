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
