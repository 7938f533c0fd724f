/*
 * Wraps handleRemoteKey as a (KeyEvent) -> Boolean function object. It captures the player, the
 * Compose states for the prompts, the options and controller visibility and the selection, plus
 * the progress tracker, session map and preferences. It forwards all of them on each key event.
 * The Boolean is whatever handleRemoteKey returns, which key dispatch usually reads as whether the
 * event was consumed.
 */
package ir.valvonix.tv.ui

import android.view.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.data.PlaybackSelection
import java.util.concurrent.atomic.AtomicReference

/**
 * Implementing the function type lets one instance go anywhere a plain key lambda is accepted,
 * with its long argument list bound once.
 */
internal class RemoteKeyHandler(
    private val player: ExoPlayer,
    private val request: PlayerRequest,
    private val qualityPriority: List<String>,
    private val playerViewRef: AtomicReference<PlayerView?>,
    private val nextPrompt: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val replayPrompt: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val optionsVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val controllerVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val controllerInteractionSerial: androidx.compose.runtime.MutableState<Int>,
    private val selection: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val sessionPositions: MutableMap<String, Long>,
    private val selectionPrefs: android.content.SharedPreferences,
    private val progressTracker: PlaybackProgressTracker,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKey: androidx.compose.runtime.MutableState<String?>
) : (KeyEvent) -> Boolean {
    /**
     * The class keeps no state of its own. Each call passes the same captured references, so
     * writes that handleRemoteKey makes to the MutableState values or to sessionPositions are seen
     * by later key events and by any other holder of those objects.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = handleRemoteKey(
        player,
        request,
        qualityPriority,
        playerViewRef,
        nextPrompt,
        replayPrompt,
        optionsVisible,
        controllerVisible,
        controllerInteractionSerial,
        selection,
        sessionPositions,
        selectionPrefs,
        progressTracker,
        onSaveProgress,
        loadedProgressKey,
        keyEvent
    )
}
