package ir.valvonix.tv

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.ui.MainPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player, continue watching, the external player and offline downloads. */
class PlaybackTest : StandInTest() {


    @Test
    fun aChosenQualityPlaysAndLeavingSavesTheProgressAndReturnsToTheDetail() {
        val driver = signedInApp(server, paid = true)
        driver.press("شب‌های تهران")
        driver.click("720p")
        val player = driver.playUntilReady()
        driver.waitUntil("some playback") { player.currentPosition > 300 }
        driver.click("خروج از پخش")
        driver.waitUntil("the detail again") { driver.viewModel.state.value.page == MainPage.DETAIL && driver.player() == null }
        driver.waitUntil("the saved progress") { server.progressOf("sara", 101).isNotEmpty() }
        val saved = server.progressOf("sara", 101).single()
        assertTrue(saved.getLong("position_ms") > 0)
        assertEquals(1, saved.getInt("version_no"))
    }

    @Test
    fun continueWatchingResumesWithThePreferredQualityAndHoldingRemovesIt() {
        val driver = signedInApp(server, paid = true)
        driver.app.getSharedPreferences("ef_playback_preferences", 0).edit().putString("quality_1", "480").apply()
        driver.press("شب‌های تهران")
        driver.click("720p")
        driver.playUntilReady()
        // The remote's pause key saves the position at once.
        driver.key(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PAUSE)
        driver.waitUntil("the saved progress") { server.progressOf("sara", 101).isNotEmpty() }
        driver.click("خروج از پخش")
        val position = server.progressOf("sara", 101).single().getLong("position_ms")

        driver.waitUntil("the continue row") { driver.viewModel.state.value.continueItems.any { it.id == 101L } }
        driver.click("خانه")
        driver.focus("شب‌های تهران")
        driver.key(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN)
        driver.waitUntil("the continue row alone") { driver.has("ادامه تماشا") && !driver.has("پیشنهادهای ویژه") }
        driver.press("شب‌های تهران")
        val resumed = driver.playUntilReady()
        assertTrue(resumed.currentPosition >= position - 500)
        assertTrue(resumed.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("-480.wav"))
        driver.click("خروج از پخش")

        driver.click("خانه")
        driver.focus("شب‌های تهران")
        driver.key(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN)
        driver.waitUntil("the continue row alone") { driver.has("ادامه تماشا") && !driver.has("پیشنهادهای ویژه") }
        driver.press("شب‌های تهران", holdMs = 800)
        driver.click("تأیید حذف")
        driver.waitFor("از ادامه تماشا حذف شد.")
        assertTrue(server.progressOf("sara", 101).isEmpty())
    }

    @Test
    fun theExternalPlayerGetsTheVideoAndItsSubtitleAfterTheStoragePermission() {
        val driver = signedInApp(server, paid = true)
        // The device's shared storage, where the Subtitles folder goes, without all-files access yet.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Files.createTempDirectory("storage"))
        val appOps = driver.app.getSystemService(android.app.AppOpsManager::class.java)!!
        fun allFilesAccess(mode: Int) =
            appOps.setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, driver.app.applicationInfo.uid, driver.app.packageName, mode)
        allFilesAccess(android.app.AppOpsManager.MODE_IGNORED)
        driver.press("شب‌های تهران")
        driver.click("پخش با پلیر دیگر")
        driver.waitFor("مجوز پوشه زیرنویس")
        driver.click("فعال‌کردن مجوز و ساخت Subtitles")
        val application = org.robolectric.Shadows.shadowOf(driver.app)
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, application.nextStartedActivity.action)

        // The user turns the permission on in the system's page.
        allFilesAccess(android.app.AppOpsManager.MODE_ALLOWED)
        driver.click("پخش با پلیر دیگر")
        driver.click("VLC")
        driver.waitUntil("the VLC intent") { application.peekNextStartedActivity()?.`package` == "org.videolan.vlc" }
        val intent = application.nextStartedActivity
        assertTrue(intent.data.toString().endsWith("101-0-0-1-720.wav"))
        val subtitle = java.io.File(intent.getStringExtra("subtitles_location")!!)
        assertEquals("Subtitles", subtitle.parentFile!!.name)
        assertTrue(subtitle.readText().contains("شب‌های تهران"))
    }

    @Test
    fun aDownloadIsListedAndPlaysOfflineOnlyInsideTheEntitlementWindow() {
        val driver = signedInApp(server, paid = true)
        driver.press("ساحل خاموش")
        // The device is on a validated internet connection, which downloads require.
        val connectivity = driver.app.getSystemService(android.net.ConnectivityManager::class.java)!!
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        org.robolectric.Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        driver.click("دانلود 480p")
        driver.waitFor("دانلود به صف اضافه شد.")
        // Android starts the download service the app asked for.
        val request = org.robolectric.Shadows.shadowOf(driver.app).nextStartedService
        org.robolectric.Robolectric.buildService(ir.valvonix.tv.download.EhsanDownloadService::class.java, request).create().startCommand(0, 1)
        driver.click("حساب")
        driver.waitFor("کامل شد — 480", timeoutMs = 60_000)
        assertTrue(driver.has("ساحل خاموش"))
        driver.click("پخش")
        driver.playUntilReady()
        driver.click("خروج از پخش")

        // Eight days without an entitlement check: offline play is refused.
        driver.app.getSharedPreferences("valvonix_session_compat", 0).edit()
            .putLong("entitlement_check_ms", System.currentTimeMillis() - 8 * 24 * 3_600_000L).apply()
        driver.click("حساب")
        driver.click("پخش")
        driver.waitFor("برای پخش آفلاین، اتصال اشتراک باید حداقل هر ۷ روز بررسی شود.")
        assertTrue(driver.player() == null)
    }
}
