/*
 * Builds the process-wide repository and launcher channel manager that MainActivity reads, after
 * installing a crash recorder so failures later in startup are recorded. Update cleanup and
 * periodic sync scheduling are wrapped in runCatching so their failures cannot stop startup. The
 * launch report runs on a background IO coroutine, and its errors are dropped. The crash handler
 * stores a short crash summary and uses a bounded walk of the cause chain to decide whether to
 * swallow network errors on background threads.
 */
package ir.valvonix.tv

import android.app.Application
import android.content.Context
import android.os.Looper
import ir.valvonix.tv.data.ApiClient
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.ServerStore
import ir.valvonix.tv.data.SessionStore
import ir.valvonix.tv.launcher.LauncherChannelManager
import ir.valvonix.tv.launcher.LauncherSyncScheduler
import ir.valvonix.tv.update.AppUpdater
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ValvoNixApplication : Application() {
    lateinit var repository: EhsanRepository
        private set
    lateinit var launcherChannels: LauncherChannelManager
        private set

    override fun onCreate() {
        super.onCreate()
        installCrashRecorder()
        runCatching { AppUpdater.cleanupDownloadedApk(this) }
        repository = EhsanRepository(ApiClient(ServerStore(this), this), SessionStore(this))
        launcherChannels = LauncherChannelManager(this)
        runCatching { LauncherSyncScheduler.schedulePeriodic(this) }
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { repository.reportLaunch() }
        }
    }

    /**
     * Records the last app-level crash (class, message and the throwing
     * frame) in the "ef_crash_report" preferences. Network-failure crashes on
     * background threads keep the process alive; every other crash is passed
     * on to the default handler.
     */
    private fun installCrashRecorder() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val code = buildString {
                    append(throwable.javaClass.simpleName)
                    throwable.message?.takeIf { it.isNotBlank() }?.let {
                        append(": ").append(it)
                    }
                    throwable.stackTrace.firstOrNull()?.let { frame ->
                        append(" @ ").append(frame.className.substringAfterLast('.'))
                        append('.').append(frame.methodName).append(':').append(frame.lineNumber)
                    }
                }.take(500)
                // commit() writes synchronously, so the record is stored before the default
                // handler may end the process. runCatching keeps a failed write from blocking that
                // handoff.
                getSharedPreferences("ef_crash_report", MODE_PRIVATE)
                    .edit().putString("last_crash", code).commit()
            }
            val isMain = thread == Looper.getMainLooper().thread
            // Returning here skips the default handler, so the thread ends but the process keeps
            // running.
            if (!isMain && throwable.hasNetworkCause()) return@setDefaultUncaughtExceptionHandler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun Throwable.hasNetworkCause(): Boolean {
        var current: Throwable? = this
        // At most 12 links are checked, which also bounds the walk on a cyclic cause chain. A null
        // cause ends the walk with false.
        repeat(12) {
            if (current is UnknownHostException ||
                current is ConnectException ||
                current is NoRouteToHostException ||
                current is SocketTimeoutException ||
                current is SSLException
            ) return true
            current = current?.cause ?: return false
        }
        return false
    }
}
