package ir.valvonix.tv

import org.junit.Assert.assertTrue
import org.junit.Test

/** Continue watching: resume with the preferred quality, and hold to remove. */
class ContinueWatchingTest : StandInTest() {
    /** A minute of the film was watched in 720p, as the player screen reports it; then home shows the continue row. */
    private fun continueRowAfterAMinuteWatched(): AppDriver {
        val driver = signedInApp(server, paid = true)
        driver.app.getSharedPreferences("ef_playback_preferences", 0).edit().putString("quality_1", "480").apply()
        driver.watchedAMinuteOfTheFilm("720p")
        driver.waitUntil("the continue row") { driver.viewModel.state.value.continueItems.any { it.id == 101L } }
        driver.click("خانه")
        driver.focus("شب‌های تهران")
        driver.key(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN)
        driver.waitUntil("the continue row alone") { driver.has("ادامه تماشا") && !driver.has("پیشنهادهای ویژه") }
        return driver
    }

    @Test
    fun continueWatchingResumesWithThePreferredQuality() {
        val driver = continueRowAfterAMinuteWatched()
        driver.press("شب‌های تهران")
        // Where the player starts, read as it takes the media, before the instant audio moves on.
        driver.waitUntil("the resumed film") { driver.player()?.currentMediaItem != null }
        assertTrue(driver.player()!!.currentPosition >= 59_500)
        val resumed = driver.playUntilReady()
        assertTrue(resumed.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("-480.wav"))
    }

    @Test
    fun holdingAContinueItemRemovesIt() {
        val driver = continueRowAfterAMinuteWatched()
        driver.press("شب‌های تهران", holdMs = 800)
        driver.click("تأیید حذف")
        driver.waitFor("از ادامه تماشا حذف شد.")
        assertTrue(server.progressOf("sara", 101).isEmpty())
    }
}
