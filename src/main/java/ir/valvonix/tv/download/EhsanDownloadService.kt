/*
 * Runs Media3 downloads in a foreground service. The companion helpers send add, stop-reason and
 * remove commands without requiring a foreground start. The service takes its DownloadManager from
 * DownloadStore, and PlatformScheduler lets the system restart it when download requirements are
 * met. While work runs, the progress notification is rebuilt from the current download list.
 */
package ir.valvonix.tv.download

import android.app.Notification
import android.content.Context

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

import ir.valvonix.tv.R

/**
 * The arguments are the foreground notification ID, a 1_000 ms notification refresh interval, and
 * the channel ID, name and description that the base class uses to create the notification
 * channel.
 */
class EhsanDownloadService : DownloadService(
    NOTIFICATION_ID,
    1_000L,
    CHANNEL_ID,
    R.string.download_channel_name,
    R.string.download_channel_description,
) {
    private lateinit var notificationHelper: DownloadNotificationHelper

    override fun onCreate() {
        super.onCreate()
        notificationHelper = DownloadNotificationHelper(this, CHANNEL_ID)
    }

    /**
     * DownloadStore is initialized before its manager is read, because the base class may ask for
     * the manager before anything else has set the store up.
     */
    override fun getDownloadManager(): DownloadManager {
        DownloadStore.initialize(applicationContext)
        return DownloadStore.downloadManager
    }

    override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification = notificationHelper.buildProgressNotification(
        this,
        R.drawable.ic_download_notification,
        null,
        getString(R.string.download_notification),
        downloads,
        notMetRequirements,
    )

    companion object {
        private const val CHANNEL_ID = "valvonix_downloads"
        private const val NOTIFICATION_ID = 2101
        private const val JOB_ID = 2102

        fun sendAdd(context: Context, request: DownloadRequest) {
            sendAddDownload(context, EhsanDownloadService::class.java, request, false)
        }

        fun sendStopReason(context: Context, id: String, reason: Int) {
            sendSetStopReason(context, EhsanDownloadService::class.java, id, reason, false)
        }

        fun sendRemove(context: Context, id: String) {
            sendRemoveDownload(context, EhsanDownloadService::class.java, id, false)
        }
    }
}
