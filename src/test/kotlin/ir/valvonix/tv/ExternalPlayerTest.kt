package ir.valvonix.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The external player: the storage permission, then the video and its subtitle. */
class ExternalPlayerTest : StandInTest() {
    @Test
    fun theExternalPlayerGetsTheVideoAndItsSubtitleAfterTheStoragePermission() {
        val driver = signedInApp(server, paid = true)
        // The device's shared storage, where the Subtitles folder goes, without all-files access yet.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Files.createTempDirectory("storage"))
        val appOps = driver.app.getSystemService(android.app.AppOpsManager::class.java)!!
        fun allFilesAccess(mode: Int) =
            appOps.setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, driver.app.applicationInfo.uid, driver.app.packageName, mode)
        // MODE_IGNORED leaves all-files access off, so the first attempt has to stop at the
        // permission dialog.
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
        // The activity starts asynchronously, so the test peeks without consuming until VLC's
        // package shows, then takes that intent.
        driver.waitUntil("the VLC intent") { application.peekNextStartedActivity()?.`package` == "org.videolan.vlc" }
        val intent = application.nextStartedActivity
        assertTrue(intent.data.toString().endsWith("101-0-0-1-720.wav"))
        val subtitle = java.io.File(intent.getStringExtra("subtitles_location")!!)
        assertEquals("Subtitles", subtitle.parentFile!!.name)
        assertTrue(subtitle.readText().contains("شب‌های تهران"))
    }
}
