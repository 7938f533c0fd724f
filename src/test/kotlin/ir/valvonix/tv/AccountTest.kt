package ir.valvonix.tv

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The watchlist panel, profile sessions, settings, guide and the app update. */
class AccountTest : StandInTest() {


    @Test
    fun thePanelListsAndDeletesTheWatchlistMarksNotificationsAndTakesRequestsAndTickets() {
        signIn(server, "sara")
        // Title 102 is put on the watchlist through the repository before launch, so the panel
        // opens with exactly one entry to delete.
        runBlocking { ApiClientAccess.repository().setWatchlist(102, true) }
        val driver = AppDriver(server = server).also { it.waitFor("پیشنهادهای ویژه") }
        driver.click("لیست تماشا")
        driver.waitFor("ساحل خاموش")
        driver.click("حذف")
        driver.waitFor("لیست تماشا خالی است.")
        // The delete must reach the server, not only clear the list on screen, so the server's
        // watchlist for the user is checked to be empty.
        assertEquals(emptySet<Long>(), server.watchlistOf("sara"))

        driver.waitFor("خوش آمدید: از تماشای ValvoNix لذت ببرید.")
        driver.click("خوانده شد")
        // Marking one notification as read removes its button; the wait passes once a single such
        // button remains, so one other notification is still unread.
        driver.waitUntil("one notification left unread") { driver.texts().count { it == "خوانده شد" } == 1 }

        driver.type("نام فیلم یا سریال", "اینترستلار")
        driver.click("ثبت درخواست")
        driver.waitFor("درخواست با موفقیت ثبت شد.")

        driver.scrollDown()
        driver.click("تیکت جدید")
        driver.type("موضوع", "قطع صدا")
        driver.type("متن تیکت", "صدای قسمت دوم قطع می‌شود.")
        driver.click("ارسال تیکت")
        driver.waitFor("تیکت با موفقیت ارسال شد.")
        // Each attempt scrolls again, since the new entry can be composed below the visible part
        // of the list.
        driver.waitUntil("the new ticket in the list") { driver.scrollDown(); driver.has("قطع صدا — باز") }
        driver.click("قطع صدا — باز")
        driver.type("پاسخ", "در تلویزیون دیگر هم همین است.")
        driver.click("ارسال پاسخ")
        // The user's only ticket must hold two messages, the opening text and this reply; single()
        // also fails if sending created a second ticket.
        driver.waitUntil("the reply on the server") { server.ticketsOf("sara").single().getJSONArray("messages").length() == 2 }
    }

    @Test
    fun profileListsTheSessionsOfAPasswordLoginAndDeletesAnother() {
        signIn(server, "sara")
        val repository = ApiClientAccess.repository()
        runBlocking {
            val captcha = repository.captcha()
            repository.login("sara", "sara-pass", captcha.id, server.captchaText(captcha.id)!!, rememberMe = true)
        }
        val driver = AppDriver(server = server).also { it.waitFor("پیشنهادهای ویژه") }
        driver.click("حساب")
        driver.waitFor("نشست‌های فعال (2)")
        driver.click("حذف نشست")
        driver.waitFor("نشست انتخاب‌شده حذف شد.")
        driver.waitFor("نشست‌های فعال (1)")
    }

    @Test
    fun settingsKeepThePreferredQualitiesAndTheGuideExplainsTheRemote() {
        val driver = signedInApp(server)
        driver.click("تنظیمات")
        driver.click("1080")
        // The choice is stored at once under quality_1 in ef_playback_preferences, read here
        // straight from SharedPreferences.
        assertEquals("1080", driver.app.getSharedPreferences("ef_playback_preferences", 0).getString("quality_1", null))
        driver.click("راهنما")
        driver.waitFor("دکمه تأیید را نگه دارید")
    }

    @Test
    fun anUpdateFoundIsDownloadedAndHandedToTheInstallerThroughTheFileProvider() {
        val driver = signedInApp(server)
        driver.click("تنظیمات")
        driver.click("بررسی بروزرسانی")
        driver.waitFor("بروزرسانی جدید آماده است")
        driver.click("ادامه")
        driver.waitFor("نصب بروزرسانی 1.0.9 آغاز شد.")
        // Robolectric records the intent passed to startActivity instead of launching an
        // installer, so it can be inspected here.
        val install = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI of the package's FileProvider under the updates
        // path, which is why the read-permission flag must also be set.
        assertEquals("content://ir.valvonix.tv.fileprovider/updates/valvonix-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
