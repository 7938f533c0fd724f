package ir.valvonix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Offline downloads: added with the service's notification, listed, and played offline only inside the entitlement window. */
class DownloadTest : StandInTest() {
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
        val service = org.robolectric.Robolectric.buildService(ir.valvonix.tv.download.EhsanDownloadService::class.java, request).create().startCommand(0, 1).get()
        driver.click("حساب")
        driver.waitFor("کامل شد — 480", timeoutMs = 60_000)
        // While it ran, the service showed its progress notification in the foreground.
        val notification = org.robolectric.Shadows.shadowOf(service).lastForegroundNotification!!
        assertEquals(driver.app.getString(R.string.download_notification), notification.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString())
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

    @Test
    fun aSubtitleAddressWithASpaceIsSkippedAndTheAppKeepsRunning() {
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, error -> crashes += error }
        try {
            val driver = signedInApp(server, paid = true)
            driver.press("ساحل خاموش")
            driver.waitFor("دانلود 480p")
            val detail = driver.viewModel.state.value.detail!!
            val variant = detail.playback!!.filmVersions.first().let { it.copy(subtitleUrl = it.subtitleUrl.replace("/media/", "/media/sub ")) }
            driver.viewModel.addDownload(ir.valvonix.tv.data.PlaybackSelection(detail, null, null, variant, variant.qualities.first()))
            driver.waitFor("دانلود به صف اضافه شد.")
            // The subtitle is fetched in the background right after the download is queued.
            Thread.sleep(2_000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
