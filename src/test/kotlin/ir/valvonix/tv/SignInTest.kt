package ir.valvonix.tv

import ir.valvonix.tv.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
class SignInTest {
    private val server = ApiStandIn.start()

    @After
    fun stop() = server.stop()

    @Test
    fun pairingCodeApprovedOnAPhoneSignsInAndShowsHome() {
        val driver = AppDriver()
        driver.useServer(server)
        driver.waitUntil("a pairing code") { driver.viewModel.state.value.pairing != null }
        val code = driver.viewModel.state.value.pairing!!.userCode
        driver.waitFor(code)
        assertEquals(200, approveOnPhone(server, code, "sara", "sara-pass"))
        driver.waitFor("پیشنهادهای ویژه")
        assertTrue(driver.has("شب‌های تهران"))
        assertEquals("sara", driver.app.repository.session.value?.user?.username)
    }
}
