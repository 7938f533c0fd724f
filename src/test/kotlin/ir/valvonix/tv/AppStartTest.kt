package ir.valvonix.tv

import android.Manifest
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start (Application, MainActivity), its launch report, and the crash and player-error records. */
class AppStartTest : StandInTest() {


    @Test
    fun theActivityStartsFullScreenAsksForNotificationsAndShowsSignIn() {
        // No server is given, so the app starts on a fresh install and must offer the
        // server-domain field.
        val driver = AppDriver()
        @Suppress("DEPRECATION")
        assertTrue(driver.activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(driver.activity).lastRequestedPermission.requestedPermissions.toList())
        driver.waitFor("ورود به ValvoNix")
        driver.waitFor("دامنه سرور")
    }

    @Test
    fun aNetworkCrashOffTheMainThreadIsRecordedAndTheProcessLives() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<ValvoNixApplication>()
        // The thread dies with an IOException caused by an UnknownHostException; the test passes
        // only if the join returns and the stored record starts with the class name, the message
        // and then this test's class.
        val thread = Thread { throw java.io.IOException("sync failed", java.net.UnknownHostException("mirror-a.example")) }
        thread.start()
        thread.join()
        val record = app.getSharedPreferences("ef_crash_report", 0).getString("last_crash", null)!!
        assertTrue(record, record.startsWith("IOException: sync failed @ AppStartTest"))
    }

    @Test
    fun theNextStartReportsTheLaunchWithTheSavedSession() {
        signIn(server, "sara")
        // The process starts again, with the server and the session the earlier run saved.
        androidx.test.core.app.ApplicationProvider.getApplicationContext<ValvoNixApplication>().onCreate()
        val end = System.currentTimeMillis() + 20_000
        // The loop only sleeps and never idles the main looper, so the report must arrive from
        // background work within 20 seconds.
        while (server.launches.none { it.optString("username") == "sara" } && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(server.launches.toString(), server.launches.any { it.optString("username") == "sara" && it.getString("platform") == "android_tv" })
    }

    @Test
    fun aPlayerErrorIsRecordedAndPlaybackWaitsToRetry() {
        val driver = signedInApp(server, paid = true)
        driver.press("شب‌های تهران")
        driver.waitFor("720p")
        // Stopping the server before a quality is chosen makes the player's load fail with a
        // network error, recorded under last_player_error.
        server.stop()
        driver.click("720p")
        driver.waitFor("اتصال برقرار نیست؛ پخش دوباره تلاش می‌کند…")
        val record = driver.app.getSharedPreferences("ef_crash_report", 0).getString("last_player_error", null)!!
        assertTrue(record, record.startsWith("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"))
    }
}
