/*
 * Runs one AppUpdater download-and-install and mirrors it into two Compose states: busy stays true
 * for the whole run, and status shows each phase.
 */
package ir.valvonix.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.valvonix.tv.update.AppUpdateInfo
import ir.valvonix.tv.update.AppUpdater
import kotlinx.coroutines.CoroutineScope

internal class AutomaticUpdateTask(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val update: AppUpdateInfo,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        status.value = "در حال آماده‌سازی دانلود…"
        runCatching {
            // A progress of 37 shows the percentage text, while any negative value shows text
            // without a number; the value returned, or the error message, becomes the final
            // status.
            AppUpdater.downloadAndInstall(context, update) { progress ->
                status.value =
                    if (progress >= 0) "در حال دانلود: $progress٪" else "در حال دانلود…"
            }
        }.onSuccess { installIntent ->
            status.value = installIntent
        }.onFailure { error ->
            status.value = error.message ?: "بروزرسانی انجام نشد."
        }
        // Reached after success and failure alike, because runCatching catches the thrown error.
        busy.value = false
    }
}
