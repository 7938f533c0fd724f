/*
 * Schedules the launcher-sync broadcast that LauncherBootReceiver handles, either as an inexact
 * repeating alarm or as an immediate broadcast.
 */
package ir.valvonix.tv.launcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

object LauncherSyncScheduler {
    private const val REQUEST_CODE = 8203
    private const val INITIAL_DELAY_MS = 2 * 60 * 1000L
    private const val INTERVAL_MS = 30 * 60 * 1000L
    private const val ACTION_SYNC = "ir.valvonix.tv.action.SYNC_LAUNCHER"

    fun schedulePeriodic(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Wakes the device about 2 minutes after the call, then roughly every 30 minutes, though
        // the system may batch and shift these times.
        alarm.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INITIAL_DELAY_MS,
            INTERVAL_MS,
            syncIntent(context),
        )
    }

    fun enqueueImmediate(context: Context) {
        context.sendBroadcast(
            Intent(context, LauncherBootReceiver::class.java).setAction(ACTION_SYNC),
        )
    }

    fun isSyncAction(action: String?): Boolean = action == ACTION_SYNC

    /**
     * The fixed request code and matching intent give the same PendingIntent on each call, so
     * rescheduling replaces the existing alarm instead of adding another.
     */
    private fun syncIntent(context: Context): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, LauncherBootReceiver::class.java).setAction(ACTION_SYNC),
            flags,
        )
    }
}
