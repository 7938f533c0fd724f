/*
 * Covers finding content: home rows and tabs, paged browsing with filters, the genres of the
 * categories page, simple search and advanced search. Each test starts from signedInApp and judges
 * the outcome by both the screen's texts and the view model's state, checking which ids the browse
 * result holds and which page it is on.
 */
package ir.valvonix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home, categories, browse with filters and pages, search and advanced search. */
class BrowseTest : StandInTest() {


    @Test
    fun homeShowsTheRowsAndTabsAndACardOpensItsDetail() {
        val driver = signedInApp(server)
        assertTrue(driver.has("فیلم‌ها") && driver.has("سریال‌ها"))
        driver.press("ساحل خاموش")
        driver.waitFor("افزودن به لیست تماشا")
        // The detail shown is that of the pressed card, id 102.
        assertEquals(102L, driver.viewModel.state.value.detail?.card?.id)
        // A locked detail says why instead of offering qualities.
        assertTrue(driver.has("برای تماشا اشتراک فعال لازم است."))
    }

    @Test
    fun homeRefreshesEveryFifteenMinutes() {
        val start = android.os.SystemClock.uptimeMillis()
        val driver = signedInApp(server, paid = true)
        // A minute of a film is watched on another device of the account.
        val repository = ApiClientAccess.repository()
        kotlinx.coroutines.runBlocking {
            val detail = repository.details(101)
            val variant = detail.playback!!.filmVersions.first()
            // One minute of a ten-minute film, 60,000 of 600,000 ms, is saved from outside the
            // app, so only a refresh of home can show it.
            repository.saveProgress(ir.valvonix.tv.data.PlaybackSelection(detail, null, null, variant, variant.qualities[0]), 60_000, 600_000, false, false)
        }
        // Home has already loaded by now, so its continue row is still empty.
        assertTrue(driver.viewModel.state.value.continueItems.isEmpty())
        // The clock runs on to a second before the fifteenth minute at once; the home's requests time
        // out on that clock too, so the timer's refresh is then awaited in small steps.
        val toTheTimer = start + 15 * 60_000L - 1_000 - android.os.SystemClock.uptimeMillis()
        // If launch took, say, 3,000 ms of uptime, the looper jumps 896,000 ms, leaving the clock
        // one second before start plus fifteen minutes.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(toTheTimer))
        // Each wait step advances 40 ms, so the remaining second passes in about 25 steps before
        // the refreshed row appears.
        driver.waitUntil("the refreshed continue row") { driver.viewModel.state.value.continueItems.any { it.id == 101L } }
    }

    @Test
    fun aTabBrowsesInPagesAndFiltersRestartAtTheFirstPage() {
        val driver = signedInApp(server)
        driver.click("دسته‌ها")
        driver.click("فیلم‌ها")
        driver.waitFor("صفحه 1 از 2")
        driver.click("صفحه بعد")
        driver.waitFor("صفحه 2 از 2")
        driver.click("ژانر: همه")
        driver.click("اکشن")
        driver.waitUntil("the action films") { driver.viewModel.state.value.browse?.items?.map { it.id }?.toSet() == setOf(101L, 104L) }
        // Choosing a genre while on page 2 restarts browsing at page 1, and the action films are
        // 101 and 104.
        assertEquals(1, driver.viewModel.state.value.browse?.page)
        assertTrue(driver.has("شب‌های تهران"))
        assertFalse(driver.has("صفحه 2 از 2"))
    }

    @Test
    fun aGenreOfTheCategoriesPageBrowsesThatGenre() {
        val driver = signedInApp(server)
        driver.click("دسته‌ها")
        driver.waitFor("ژانرهای سریال")
        driver.click("جنایی")
        // The browse key names the series genre chosen, and the results are 201 and 203.
        driver.waitUntil("the crime series") { driver.viewModel.state.value.browse?.key == "genre-series-crime" && driver.has("مرز شمالی") }
        assertEquals(setOf(201L, 203L), driver.viewModel.state.value.browse!!.items.map { it.id }.toSet())
    }

    @Test
    fun searchNeedsTwoCharactersAndFindsByTitle() {
        val driver = signedInApp(server)
        driver.click("جست‌وجو")
        // A one-character query is refused with the two-letter message before any search runs.
        driver.type("نام فیلم یا سریال", "ت")
        driver.click("جست‌وجو کن")
        driver.waitFor("حداقل دو حرف وارد کنید.")
        driver.type("نام فیلم یا سریال", "تهران")
        driver.click("جست‌وجو کن")
        driver.waitFor("نتایج جست‌وجوی «تهران»")
        assertEquals(listOf(101L), driver.viewModel.state.value.browse!!.items.map { it.id })
    }

    @Test
    fun advancedSearchFiltersByTypeAndCountry() {
        val driver = signedInApp(server)
        driver.click("جست‌وجوی پیشرفته")
        driver.click("نوع: همه")
        driver.click("سریال")
        driver.click("کشور: همه")
        driver.click("کره جنوبی")
        driver.click("جست‌وجو کن")
        driver.waitFor("نتایج جست‌وجوی پیشرفته")
        // Series made in South Korea leave only 203 in the results.
        assertEquals(listOf(203L), driver.viewModel.state.value.browse!!.items.map { it.id })
        assertTrue(driver.has("مرز شمالی"))
    }
}
