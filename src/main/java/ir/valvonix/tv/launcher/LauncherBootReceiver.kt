/*
 * Refreshes the TV launcher channels in the background after boot, fast-boot, app update or its
 * own sync broadcast. Boot and update also arm the periodic alarm from LauncherSyncScheduler, and
 * that alarm later fires back into this receiver with the sync action.
 */
package ir.valvonix.tv.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ir.valvonix.tv.ValvoNixApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Sync TV launcher channels after boot / app update / periodic alarm. */
class LauncherBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val bootAction = intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON"
        val packageReplaced = intent.action == Intent.ACTION_MY_PACKAGE_REPLACED

        if (!bootAction && !packageReplaced && !LauncherSyncScheduler.isSyncAction(intent.action)) return

        // Alarm-fired syncs skip this step, so the repeating alarm is only armed on boot or
        // package replacement.
        if (bootAction || packageReplaced) {
            LauncherSyncScheduler.schedulePeriodic(context)
        }

        // goAsync keeps the broadcast alive until finish runs in the finally block, even on an
        // early return or an error.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = appContext as? ValvoNixApplication ?: return@launch
                // With no signed-in session, nothing is loaded and the channels are left
                // unchanged.
                if (app.repository.session.value == null) return@launch
                val catalog = app.repository.loadLanding()
                app.launcherChannels.sync(catalog.first, catalog.third)
            } catch (e: Exception) {
                // Best-effort sync; failures are ignored.
            } finally {
                pending.finish()
            }
        }
    }
}
