package ir.valvonix.tv

import ir.valvonix.tv.ui.MainPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player: a chosen quality plays, and leaving saves the progress. */
class PlaybackTest : StandInTest() {
    @Test
    fun aChosenQualityPlaysAndLeavingSavesTheProgressAndReturnsToTheDetail() {
        val driver = signedInApp(server, paid = true)
        driver.press("شب‌های تهران")
        driver.click("720p")
        val player = driver.playUntilReady()
        // Waiting past 300 ms ensures there is a non-zero position to save.
        driver.waitUntil("some playback") { player.currentPosition > 300 }
        driver.click("خروج از پخش")
        driver.waitUntil("the detail again") { driver.viewModel.state.value.page == MainPage.DETAIL && driver.player() == null }
        driver.waitUntil("the saved progress") { server.progressOf("sara", 101).isNotEmpty() }
        val saved = server.progressOf("sara", 101).single()
        assertTrue(saved.getLong("position_ms") > 0)
        assertEquals(1, saved.getInt("version_no"))
    }
}
