/*
 * Runs one update download-and-install and mirrors its progress and outcome into the caller's
 * Compose state. The downloading flag is raised first and cleared once either outcome has been
 * handled.
 */
package ir.valvonix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.valvonix.tv.update.AppUpdateInfo
import ir.valvonix.tv.update.AppUpdater

internal suspend fun appUpdateDownload(
    downloading: MutableState<Boolean>,
    progress: MutableState<Int>,
    status: MutableState<String>,
    context: Context,
    info: MutableState<AppUpdateInfo?>
) {
    downloading.value = true
    progress.value = 0
    status.value = "در حال اتصال برای دانلود…"
    runCatching {
        AppUpdater.downloadAndInstall(context, info.value!!) { percent ->
            progress.value = percent
            // A negative percent gets the in-progress message without a number.
            status.value = if (percent >= 0) "در حال دانلود بروزرسانی: $percent٪" else "در حال دانلود بروزرسانی…"
        }
    }.onSuccess {
        status.value = it
    }.onFailure {
        // Progress -1 marks failure. A null info also ends up here, because the !! throws inside
        // runCatching.
        progress.value = -1
        status.value = it.message ?: "دانلود یا نصب بروزرسانی انجام نشد."
    }
    downloading.value = false
}
