/*
 * Tests the detail page and the links the launcher sends. They cover versions, qualities and the
 * watchlist toggle on a paid account, paged comments with validation and reload, and a deep link
 * that waits for sign-in by pairing code and is then followed by a link back home on the running
 * activity.
 */
package ir.valvonix.tv

import android.content.Intent
import android.net.Uri
import ir.valvonix.tv.ui.MainPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The detail page (versions, qualities, watchlist, comments) and the launcher's links. */
class DetailTest : StandInTest() {


    @Test
    fun detailShowsVersionsAndQualitiesAndTogglesTheWatchlist() {
        // A paid account, so the detail offers qualities and downloads instead of the locked
        // notice.
        val driver = signedInApp(server, paid = true)
        driver.press("شب‌های تهران")
        driver.waitFor("زیرنویس فارسی")
        assertTrue(driver.has("720p") && driver.has("480p") && driver.has("دانلود 720p"))
        driver.click("افزودن به لیست تماشا")
        driver.waitFor("به لیست تماشا اضافه شد.")
        // Each toggle is checked on the server's watchlist for the user, not only by the message.
        assertEquals(setOf(101L), server.watchlistOf("sara"))
        driver.click("حذف از لیست تماشا")
        driver.waitFor("از لیست تماشا حذف شد.")
        assertEquals(emptySet<Long>(), server.watchlistOf("sara"))
    }

    @Test
    fun commentsLoadMoreAndAnApprovedCommentReloadsTheList() {
        // Another viewer has written 21 comments: one more than a page.
        signIn(server, "reza")
        val repository = androidx.test.core.app.ApplicationProvider.getApplicationContext<ValvoNixApplication>().repository
        // Twenty-one comments on title 102 are posted through the repository as reza before the
        // app is launched.
        runBlocking { repeat(21) { repository.submitComment(102, "دیدگاه شماره $it") } }
        val driver = signedInApp(server)
        driver.press("ساحل خاموش")
        driver.waitFor("افزودن به لیست تماشا")
        driver.scrollDown()
        driver.waitFor("دیدگاه‌ها (21)")
        // The first page holds 20 of the 21 comments, so a load-more button is offered.
        assertEquals(20, driver.viewModel.state.value.commentsPage!!.items.size)
        driver.click("دیدگاه‌های بیشتر")
        // The second page adds the remaining one, giving 21.
        driver.waitUntil("the second page") { driver.viewModel.state.value.commentsPage!!.items.size == 21 }
        driver.scrollDown()

        driver.type("دیدگاه خود را بنویسید", "ب")
        driver.click("ارسال دیدگاه")
        driver.waitFor("متن دیدگاه خیلی کوتاه است.")
        driver.type("دیدگاه خود را بنویسید", "فیلم آرامی بود")
        driver.click("ارسال دیدگاه")
        driver.waitFor("دیدگاه شما منتشر شد.")
        driver.waitFor("فیلم آرامی بود")
        // The total becomes 22, the 21 earlier comments plus this one, after the list reloads.
        assertEquals(22, driver.viewModel.state.value.commentsPage!!.total)
    }

    @Test
    fun aLauncherLinkWaitsForSignInThenOpensAndHomeReturns() {
        val driver = AppDriver(Intent(Intent.ACTION_VIEW, Uri.parse("valvonix://content/103")), server)
        driver.waitUntil("a pairing code") { driver.viewModel.state.value.pairing != null }
        // The pairing code is approved as on a phone, signing the waiting app in.
        approveOnPhone(server, driver.viewModel.state.value.pairing!!.userCode, "sara", "sara-pass")
        driver.waitFor("افزودن به لیست تماشا")
        assertEquals(103L, driver.viewModel.state.value.detail?.card?.id)
        // After sign-in, the pending link opens detail 103 instead of home.
        assertEquals(MainPage.DETAIL, driver.viewModel.state.value.page)

        // A second link reaches the running activity through newIntent, and the page returns to
        // home.
        driver.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valvonix://home")))
        driver.waitUntil("home") { driver.viewModel.state.value.page == MainPage.HOME }
        driver.waitFor("پیشنهادهای ویژه")
    }
}
