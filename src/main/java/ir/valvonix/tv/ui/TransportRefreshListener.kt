/*
 * A Player.Listener that re-runs refreshTransportButtons whenever the player reports events. It
 * passes along the captured request, quality priority, selection and prompt states, preferences,
 * progress tracker and the set of forced transport views. The work goes through view.post rather
 * than running inside the callback. It therefore runs on the PlayerView's UI thread, after the
 * current event dispatch has finished.
 */
package ir.valvonix.tv.ui

import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.data.PlaybackSelection
import java.util.concurrent.atomic.AtomicReference

internal class TransportRefreshListener(
    private val view: PlayerView,
    private val request: PlayerRequest,
    private val qualityPriority: List<String>,
    private val selection: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val sessionPositions: MutableMap<String, Long>,
    private val selectionPrefs: android.content.SharedPreferences,
    private val playerViewRef: AtomicReference<PlayerView?>,
    private val progressTracker: PlaybackProgressTracker,
    private val exoPlayer: ExoPlayer,
    private val onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    private val loadedProgressKey: androidx.compose.runtime.MutableState<String?>,
    private val optionsVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val replayPrompt: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val nextPrompt: androidx.compose.runtime.MutableState<PlaybackSelection?>,
    private val forcedTransportViews: Set<View>
) : Player.Listener {
    /**
     * onEvents is called once per batch of player changes, so several changes reported together
     * lead to a single posted refresh.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        // Refresh the transport buttons on the view's thread after any player event.
        view.post {
            // Because the refresh runs later than the event, it reads the player, view and state
            // values as they are when the post is handled, not as they were when the event fired.
            refreshTransportButtons(
                request,
                qualityPriority,
                selection,
                sessionPositions,
                selectionPrefs,
                playerViewRef,
                progressTracker,
                exoPlayer,
                onSaveProgress,
                loadedProgressKey,
                optionsVisible,
                replayPrompt,
                nextPrompt,
                view,
                forcedTransportViews
            )
        }
    }
}
