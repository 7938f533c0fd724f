package ir.valvonix.tv.ui

import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.WatchProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import androidx.lifecycle.ViewModel
import kotlin.math.max

// Saving of playback progress: works out the watched position, updates the state lists and
// saves the progress in a lazily started, mutex-guarded job. Also checks whether offline
// playback can be used.
class MainViewModel(
    private val repository: EhsanRepository
) : ViewModel() {
    private val mutableState = MutableStateFlow(MainUiState())

    private val progressSaveMutex = Mutex()
    private val progressSaveJobs = mutableMapOf<String, Job>()
    private var progressSaveSequence = 0L
    private var progressCommittedSequence = 0L
    private val lastSuccessfulProgress = mutableMapOf<String, Triple<Long, Long, Boolean>>()
    private val successfulProgressResets = mutableMapOf<String, String>()

    fun saveProgress(selection: PlaybackSelection, positionMs: Long, durationMs: Long, completed: Boolean) {
        // A zero or negative duration records nothing and avoids dividing by zero.
        if (durationMs <= 0L) return
        // At 95% or more the item counts as finished: 5,700,000 of 6,000,000 ms is 0.95, so the
        // position becomes 6,000,000.
        val finished = completed || positionMs.toDouble() / durationMs >= 0.95
        val normalizedPosition = if (finished) durationMs else positionMs.coerceIn(0L, durationMs)
        val percent = ((normalizedPosition.toDouble() / durationMs) * 100.0).toFloat().coerceIn(0f, 100f)
        val episodeToken = selection.episodeKey.takeIf { it.isNotBlank() } ?: selection.episodeNo.toString()
        val progressKey = "${selection.postId}:${selection.seasonNo}:$episodeToken:${selection.versionNo}"
        val saved = WatchProgress(
            postId = selection.postId,
            itemType = selection.itemType,
            seasonNo = selection.seasonNo,
            episodeNo = selection.episodeNo,
            versionNo = selection.versionNo,
            positionSeconds = normalizedPosition,
            durationSeconds = durationMs,
            progressPercent = percent,
            completed = finished,
            episodeKey = selection.episodeKey
        )
        val progress = mutableState.value.progress.filterNot { existing ->
            val existingEpisodeToken = existing.episodeKey.takeIf { it.isNotBlank() } ?: existing.episodeNo.toString()
            existing.postId == saved.postId &&
                existing.seasonNo == saved.seasonNo &&
                existingEpisodeToken == episodeToken &&
                existing.versionNo == saved.versionNo
        }
        val continueItems = if (saved.completed) {
            mutableState.value.continueItems.filterNot { it.id == selection.postId }
        } else {
            listOf(selection.detail.card.copy(progress = saved)) +
                mutableState.value.continueItems.filterNot { it.id == selection.postId }
        }
        mutableState.value = mutableState.value.copy(progress = listOf(saved) + progress, continueItems = continueItems)

        // Skip the save when this exact snapshot was already stored and no reset is pending.
        val progressSnapshot = Triple(normalizedPosition, durationMs, finished)
        val progressResetToken = selection.progressResetId
        val higherProgressIsFresh = progressResetToken.isBlank() ||
            successfulProgressResets[progressKey] == progressResetToken
        if (higherProgressIsFresh && lastSuccessfulProgress[progressKey] == progressSnapshot) return
        val sequence = progressSaveSequence + 1
        progressSaveSequence = sequence
        // A pending save for the same key is cancelled, so only the latest position for that
        // episode and version is written.
        progressSaveJobs.remove(progressKey)?.cancel()
        // Started lazily so the job is stored in progressSaveJobs before its body runs; the
        // identity check inside then sees its own entry.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            progressSaveMutex.withLock {
                // A newer call may already have replaced this entry; only the job's own entry is
                // removed, so the newer one can still be cancelled.
                if (progressSaveJobs[progressKey] === coroutineContext[Job]) {
                    progressSaveJobs.remove(progressKey)
                }
                try {
                    val allowReset = progressResetToken.isNotBlank() &&
                        successfulProgressResets[progressKey] != progressResetToken
                    // While a new reset token is unapplied, the save goes through even if this
                    // snapshot matches the last stored one.
                    if (!allowReset && lastSuccessfulProgress[progressKey] == progressSnapshot) return@withLock
                    repository.saveProgress(
                        selection = selection,
                        positionSeconds = normalizedPosition,
                        durationSeconds = durationMs,
                        completed = finished,
                        allowReset = allowReset
                    )
                    if (allowReset) {
                        successfulProgressResets[progressKey] = progressResetToken
                    }
                    lastSuccessfulProgress[progressKey] = progressSnapshot
                    if (finished) {
                        // Launched separately so the save job does not wait for it while holding
                        // the lock.
                        viewModelScope.launch { markProgressCompleted() }
                    }
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so a replaced job stops instead of being treated as
                    // a failed save.
                    throw cancellation
                } catch (_: Exception) {
                    // Failures are swallowed; the snapshot stays unrecorded, so a later call saves again.
                } finally {
                    // Save jobs for different keys can finish out of order, so the committed
                    // sequence only moves forward.
                    progressCommittedSequence = max(progressCommittedSequence, sequence)
                }
            }
        }
        progressSaveJobs[progressKey] = job
        job.start()
        job.invokeOnCompletion {
            if (progressSaveJobs[progressKey] === job) {
                progressSaveJobs.remove(progressKey)
            }
        }
    }

    fun canPlayOffline(): Boolean = repository.canUseOffline(
        mutableState.value.config?.offlineEntitlementRefreshHours ?: 168
    )
}
