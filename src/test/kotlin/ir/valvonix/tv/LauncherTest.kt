package ir.valvonix.tv

import android.app.AlarmManager
import android.content.Intent
import android.media.tv.TvContract
import ir.valvonix.tv.standin.TvProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher's preview channels: synced after home loads and progress, cleared at logout. */
class LauncherTest : StandInTest() {
    private val provider = Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)

    /**
     * A missing channel gives an empty list, so a cleared channel and one never created look the
     * same to these checks.
     */
    private fun links(key: String): List<String> =
        provider.channelId("valvonix-$key")?.let { id -> provider.programsOf(id).map { it.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI) } }.orEmpty()

    @Test
    fun homeFillsTheChannelsAndLogoutClearsThem() {
        val driver = signedInApp(server, paid = true)
        driver.waitUntil("the suggestions channel") { links("suggestions").size == 3 }
        // The comparison keeps order, so a reordered channel fails the test; post 201 is expected
        // in both channels.
        assertEquals(listOf("valvonix://content/101", "valvonix://content/201", "valvonix://content/102"), links("suggestions"))
        assertEquals(listOf("valvonix://content/201", "valvonix://content/203"), links("foreign_series"))

        // A film watched for a minute joins the continue channel as a resume link when the
        // player closes, as the player screen reports it.
        driver.watchedAMinuteOfTheFilm("480p")
        driver.waitUntil("the continue channel") { links("continue") == listOf("valvonix://resume/101") }

        driver.click("حساب")
        driver.click("خروج")
        driver.waitUntil("cleared channels") { links("suggestions").isEmpty() && links("continue").isEmpty() }
    }

    @Test
    fun bootReschedulesTheSyncAndSyncsWhileForeignActionsAreIgnored() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<ValvoNixApplication>()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        signIn(server, "sara")
        fun broadcastAndWait(intent: Intent, until: () -> Boolean) {
            app.sendBroadcast(intent)
            // A five-second deadline bounds each wait. The loop idles the main looper between
            // checks so that main-thread work the broadcast triggers can run.
            val end = System.currentTimeMillis() + 5_000
            while (!until() && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        // The predicate is always false, so this waits the full five seconds before checking that
        // an unknown action synced nothing.
        broadcastAndWait(Intent("ir.valvonix.tv.action.UNKNOWN").setPackage(app.packageName)) { false }
        assertTrue(links("suggestions").isEmpty())

        org.robolectric.shadows.ShadowAlarmManager.reset()
        // BOOT_COMPLETED is sent without a package, as the system sends it; the wait ends as soon
        // as suggestions appear.
        broadcastAndWait(Intent(Intent.ACTION_BOOT_COMPLETED)) { links("suggestions").isNotEmpty() }
        assertEquals(3, links("suggestions").size)
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
    }
}
