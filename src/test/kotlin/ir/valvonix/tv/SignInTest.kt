package ir.valvonix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-in, restore, server change and logout, on MainActivity as launched. */
class SignInTest : StandInTest() {


    /**
     * Shared pairing path. After the code appears in state and on screen, the phone approval must
     * return 200 and home must follow.
     */
    private fun pairAs(driver: AppDriver, username: String, password: String) {
        driver.useServer(server)
        driver.waitUntil("a pairing code") { driver.viewModel.state.value.pairing != null }
        val code = driver.viewModel.state.value.pairing!!.userCode
        // Waiting for the code as text on screen ensures the pairing screen has rendered before
        // the approval is sent.
        driver.waitFor(code)
        assertEquals(200, approveOnPhone(server, code, username, password))
        driver.waitFor("پیشنهادهای ویژه")
    }

    @Test
    fun pairingCodeApprovedOnAPhoneSignsInAndShowsHome() {
        val driver = AppDriver()
        pairAs(driver, "sara", "sara-pass")
        assertTrue(driver.has("شب‌های تهران"))
        assertEquals("sara", driver.app.repository.session.value?.user?.username)
    }

    @Test
    fun anExpiredPairingCodeOffersANewOne() {
        server.pairingLifetimeSeconds = 3
        val driver = AppDriver()
        driver.useServer(server)
        driver.waitFor("زمان کد اتصال تمام شد.")
        driver.click("کد جدید")
        driver.waitUntil("a fresh code") { driver.viewModel.state.value.pairing != null }
        assertTrue(driver.has(driver.viewModel.state.value.pairing!!.userCode))
    }

    @Test
    fun passwordFormNeedsEveryFieldAndFetchesANewCaptchaAfterAFailure() {
        val driver = AppDriver(server = server)
        // The start's pairing request clears the notice line when it begins, so the form is used after it.
        driver.waitUntil("the pairing code") { driver.viewModel.state.value.pairing != null }
        driver.click("ورود با رمز عبور")
        driver.click("ورود")
        driver.waitFor("نام کاربری، رمز عبور و کد امنیتی چهاررقمی را وارد کنید.")

        driver.waitUntil("a captcha") { driver.viewModel.state.value.captcha != null }
        val first = driver.viewModel.state.value.captcha!!.id
        driver.type("نام کاربری", "sara")
        driver.type("رمز عبور", "sara-pass")
        // The typed code is always wrong: whichever of 0000 and 1111 differs from the captcha's
        // answer.
        driver.type("کد امنیتی", if (server.captchaText(first) == "0000") "1111" else "0000")
        driver.click("ورود")
        driver.waitFor("کد امنیتی اشتباه است.")
        driver.waitUntil("a new captcha") { driver.viewModel.state.value.captcha?.id.let { it != null && it != first } }

        driver.type("کد امنیتی", server.captchaText(driver.viewModel.state.value.captcha!!.id)!!)
        driver.click("ورود")
        driver.waitFor("پیشنهادهای ویژه")
        // A password sign-in is expected to record the login method "password" and remember the
        // username exactly once.
        assertEquals("password", driver.app.repository.session.value?.loginMethod)
        assertEquals(listOf("sara"), driver.app.repository.recentUsernames())
    }

    @Test
    fun anInvalidServerDomainOnlyShowsAMessage() {
        val driver = AppDriver()
        // The http scheme makes the domain invalid; the test only waits for the error text.
        driver.type("دامنه سرور", "http://insecure.example")
        driver.click("ثبت دامنه")
        driver.waitFor("دامنه واردشده معتبر نیست.")
    }

    @Test
    fun aSavedSessionIsRestoredAtStartAndARejectedOneSignsOut() {
        // The first run pairs and closes, leaving a saved session for the next AppDriver to
        // restore.
        AppDriver().also { pairAs(it, "sara", "sara-pass") }.close()
        // A new start restores the saved session straight into home.
        val restored = AppDriver()
        restored.waitFor("پیشنهادهای ویژه")
        restored.close()

        // The server revokes the token: the next start is signed out and pairing.
        server.revokeSessions("sara")
        val rejected = AppDriver()
        rejected.waitUntil("pairing after a rejected session") { rejected.viewModel.state.value.pairing != null }
        assertNull(rejected.app.repository.session.value)
    }

    @Test
    fun aNetworkFailureAtRestoreKeepsTheSessionWithANotice() {
        AppDriver().also { pairAs(it, "sara", "sara-pass") }.close()
        server.stop()
        val offline = AppDriver()
        offline.waitFor("ارتباط با سرور موقتاً برقرار نشد")
        assertEquals("sara", offline.app.repository.session.value?.user?.username)
    }

    @Test
    fun logoutEndsTheServerSessionAndReturnsToPairing() {
        val driver = AppDriver()
        pairAs(driver, "sara", "sara-pass")
        val token = driver.app.repository.session.value!!.token
        driver.click("حساب")
        driver.click("خروج")
        driver.waitUntil("pairing after logout") { driver.viewModel.state.value.pairing != null }
        assertNull(driver.app.repository.session.value)
        assertNotEquals(true, server.hasSession(token))
    }
}
