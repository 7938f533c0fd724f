/*
 * Plays a PlaybackSelection in an ExoPlayer inside a Compose screen and keeps its watch progress.
 * PlayerScreen builds the player once and attaches listeners and disposers for progress, errors,
 * screen wake, remote keys, network and lifecycle. It reloads the media whenever the selection,
 * the replay prompt or the retry nonce changes. Progress is saved through playerScreenPersist only
 * while loadedProgressKey matches the selection's key, and in-session positions are kept per key
 * in sessionPositions, so a quality switch resumes where it left off. nextEpisodeSelection and
 * preferredQuality choose the following episode and its stream. Other helpers turn finished
 * downloads into selections or hand a selection to MX Player or VLC with its subtitle.
 */
package ir.valvonix.tv.ui

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.DownloadMetadata
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.ui.theme.Gold
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The media seek keys and the D-pad left/right keys all jump by this 10 s step.
 */
private const val SEEK_STEP_MS = 10_000L

/**
 * True only with an active network whose capabilities include internet access. A missing service,
 * no active network or unknown capabilities all give false.
 */
fun Context.isNetworkUsable(): Boolean {
    val manager = getSystemService(ConnectivityManager::class.java) ?: return false
    val network = manager.activeNetwork ?: return false
    return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

/** Same key as MainViewModel.saveProgress: post, season, episode key (or number) and version. */
fun PlaybackSelection.playerScreenProgressKey(): String =
    "$postId:$seasonNo:${episodeKey.ifBlank { episodeNo.toString() }}:$versionNo"

/**
 * Walks the priority list in order and returns the first quality whose quality or label contains
 * that entry. With priority ["720","480","1080"] and qualities 1080p and 480p it picks 480p.
 * Matching is by substring; with no match the first quality is used, so the result is null only
 * when the variant has no qualities.
 */
private fun MediaVariant.preferredQuality(qualityPriority: List<String>): MediaQuality? =
    qualityPriority.firstNotNullOfOrNull { preferred ->
        qualities.firstOrNull { it.quality.contains(preferred) || it.label.contains(preferred) }
    } ?: qualities.firstOrNull()

/** The episode after the selection's, across seasons, in the same version where it exists. */
fun nextEpisodeSelection(selection: PlaybackSelection, qualityPriority: List<String>): PlaybackSelection? {
    // A selection without a season or episode, such as a film or an offline selection, has no next
    // episode.
    val season = selection.season ?: return null
    val episode = selection.episode ?: return null
    // Flattens the seasons, sorted by number, into (season, episode) pairs in listed episode
    // order. The pair after the last episode of season 1 is therefore the first episode of season
    // 2.
    val ordered = selection.detail.playback?.seasons.orEmpty().sortedBy { it.number }.flatMap { s -> s.episodes.map { s to it } }
    // The current episode is matched on season number, episode number and episode key together.
    val index = ordered.indexOfFirst { (s, e) -> s.number == season.number && e.number == episode.number && e.key == episode.key }
    if (index < 0) return null
    // null after the final episode of the final season.
    val (nextSeason, nextEpisode) = ordered.getOrNull(index + 1) ?: return null
    val variants = nextEpisode.variants.filter { it.available }
    // Prefers the version with the current number. Otherwise it takes the first available version,
    // and it gives null when none is available.
    val variant = variants.firstOrNull { it.number == selection.variant.number } ?: variants.firstOrNull() ?: return null
    val quality = variant.preferredQuality(qualityPriority) ?: return null
    return PlaybackSelection(selection.detail, nextSeason, nextEpisode, variant, quality)
}

/** Saves the player's position for the loaded selection; nothing while another one is loading. */
internal fun playerScreenPersist(
    selectionState: MutableState<PlaybackSelection?>,
    request: PlayerRequest,
    progressTracker: PlaybackProgressTracker,
    player: ExoPlayer,
    sessionPositions: MutableMap<String, Long>,
    onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKeyState: MutableState<String?>,
    ended: Boolean = false,
) {
    // Before any selection change, selectionState still holds request.selection; the fallback
    // covers a null state.
    val current = selectionState.value ?: request.selection
    val key = current.playerScreenProgressKey()
    // loadedProgressKey is cleared before each setMediaItem and set again after prepare. A save
    // attempted during a switch is dropped rather than stored under the wrong selection.
    if (loadedProgressKeyState.value != key) return
    // When the tracker returns no snapshot, nothing is stored or saved.
    val snapshot = progressTracker.capture(key, player.currentPosition, player.duration, ended) ?: return
    // Also kept in sessionPositions, so reloading the same key in this session starts here rather
    // than at the selection's own start.
    sessionPositions[key] = snapshot.positionMs
    onSaveProgress(current, snapshot.positionMs, snapshot.durationMs, snapshot.completed)
}

/** Remote keys while the player shows; false leaves a key to normal dispatch. */
internal fun handleRemoteKey(
    player: ExoPlayer,
    request: PlayerRequest,
    qualityPriority: List<String>,
    playerViewRef: AtomicReference<PlayerView?>,
    nextPrompt: MutableState<PlaybackSelection?>,
    replayPrompt: MutableState<PlaybackSelection?>,
    optionsVisible: MutableState<Boolean>,
    controllerVisible: MutableState<Boolean>,
    controllerInteractionSerial: MutableState<Int>,
    selection: MutableState<PlaybackSelection?>,
    sessionPositions: MutableMap<String, Long>,
    selectionPrefs: android.content.SharedPreferences,
    progressTracker: PlaybackProgressTracker,
    onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String?>,
    keyEvent: KeyEvent,
): Boolean {
    // Prompts and the options take their own keys.
    if (keyEvent.action != KeyEvent.ACTION_DOWN || optionsVisible.value || nextPrompt.value != null || replayPrompt.value != null) {
        return false
    }
    // Counts every key down that gets past the guard, including keys later returned unhandled.
    controllerInteractionSerial.value += 1
    // Read before handling. With the controller already showing, D-pad left/right, center and
    // enter return false so the PlayerView's own controls receive them.
    val controllerShown = controllerVisible.value
    when (keyEvent.keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> if (player.isPlaying) player.pause() else player.play()
        KeyEvent.KEYCODE_MEDIA_PLAY -> player.play()
        KeyEvent.KEYCODE_MEDIA_PAUSE -> player.pause()
        KeyEvent.KEYCODE_MEDIA_STOP -> {
            // Stop saves the position first and then only pauses.
            playerScreenPersist(selection, request, progressTracker, player, sessionPositions, onSaveProgress, loadedProgressKey)
            player.pause()
        }
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> player.seekTo(player.currentPosition + SEEK_STEP_MS)
        // Rewind clamps at 0, while fast forward passes the raw sum to seekTo.
        KeyEvent.KEYCODE_MEDIA_REWIND -> player.seekTo((player.currentPosition - SEEK_STEP_MS).coerceAtLeast(0))
        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT -> {
            if (controllerShown) return false
            val step = if (keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) SEEK_STEP_MS else -SEEK_STEP_MS
            player.seekTo((player.currentPosition + step).coerceAtLeast(0))
        }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            if (controllerShown) return false
            if (player.isPlaying) player.pause() else player.play()
        }
        // Media next opens the next-episode prompt instead of switching at once. With no next
        // episode the key is returned unhandled.
        KeyEvent.KEYCODE_MEDIA_NEXT -> nextEpisodeSelection(selection.value ?: request.selection, qualityPriority)
            ?.let { nextPrompt.value = it } ?: return false
        KeyEvent.KEYCODE_MENU -> optionsVisible.value = true
        else -> return false
    }
    // Every handled key marks the controller visible and shows it on the current view.
    controllerVisible.value = true
    playerViewRef.get()?.showController()
    return true
}

/** Shows the next button only where a next episode exists; the forced views stay visible. */
internal fun refreshTransportButtons(
    request: PlayerRequest,
    qualityPriority: List<String>,
    selection: MutableState<PlaybackSelection?>,
    sessionPositions: MutableMap<String, Long>,
    selectionPrefs: android.content.SharedPreferences,
    playerViewRef: AtomicReference<PlayerView?>,
    progressTracker: PlaybackProgressTracker,
    exoPlayer: ExoPlayer,
    onSaveProgress: (PlaybackSelection, Long, Long, Boolean) -> Unit,
    loadedProgressKey: MutableState<String?>,
    optionsVisible: MutableState<Boolean>,
    replayPrompt: MutableState<PlaybackSelection?>,
    nextPrompt: MutableState<PlaybackSelection?>,
    view: PlayerView,
    forcedTransportViews: Set<View>,
) {
    // Re-registers the view, so the key handler reaches the one currently attached.
    playerViewRef.set(view)
    // The next button appears only when nextEpisodeSelection finds an episode. The previous button
    // is always hidden.
    view.setShowNextButton(nextEpisodeSelection(selection.value ?: request.selection, qualityPriority) != null)
    view.setShowPreviousButton(false)
    // Each forced view is made visible again on every refresh. PlayerScreen passes an empty set.
    forcedTransportViews.forEach { it.visibility = View.VISIBLE }
}

internal fun PlaybackSelection.mediaItem(): MediaItem {
    // The progress key doubles as the media id; quality is not part of it, so switching quality
    // keeps the same id.
    val builder = MediaItem.Builder().setUri(quality.url).setMediaId(playerScreenProgressKey())
    // A subtitle is attached, flagged as the default track, only when the variant has a URL. A
    // subtitleType containing "vtt" in any case maps to WebVTT; anything else, including null,
    // maps to SubRip.
    variant.subtitleUrl.takeIf { it.isNotBlank() }?.let { url ->
        val mime = if (variant.subtitleType?.contains("vtt", ignoreCase = true) == true) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP
        builder.setSubtitleConfigurations(
            listOf(MediaItem.SubtitleConfiguration.Builder(Uri.parse(url)).setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()),
        )
    }
    return builder.build()
}

/** A finished download as a selection: the cached video and the saved subtitle file. */
internal fun DownloadMetadata.toOfflineSelection(): PlaybackSelection {
    // Offline, only the post id, title, item type and poster are known. The other card strings
    // stay blank and the card is marked playable.
    val card = ContentCard(postId, title, itemType, poster, "", "", "", "", isPrivate = false, canPlay = true)
    // The subtitle is used only if its recorded file still exists, as a file URI. Otherwise it is
    // blank, so mediaItem attaches no subtitle.
    val subtitle = subtitleFile.takeIf { it.isNotBlank() && File(it).exists() }?.let { Uri.fromFile(File(it)).toString() }.orEmpty()
    // The stored quality string fills both the quality and the label, and videoUrl is the
    // downloaded video's address.
    val quality = MediaQuality(quality, quality, "", videoUrl, mimeType, "", true)
    val variant = MediaVariant(
        versionNo, "", versionTitle, "", emptyList(), emptyList(), false, "", "", subtitle,
        subtitleType = subtitleType, qualities = listOf(quality), available = true, downloadable = true,
    )
    // No season or episode is set, so nextEpisodeSelection returns null and the next button stays
    // hidden during offline playback.
    return PlaybackSelection(ContentDetail(card, "", "", true, null, null), null, null, variant, quality)
}

/**
 * Full-screen player for request.selection. Choosing a quality, a version, a replay or the next
 * episode changes the selection state, and every change reloads the media through the
 * LaunchedEffect below.
 */
@Composable
internal fun PlayerScreen(request: PlayerRequest, viewModel: MainViewModel, onExit: () -> Unit) {
    val context = LocalContext.current
    val rootView = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val selectionPrefs = remember { context.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE) }
    // Reads quality_1 to quality_3, defaulting to 720, 480 and 1080 in that order. The stored
    // order decides which stream preferredQuality picks.
    val qualityPriority = remember { listOf("720", "480", "1080").mapIndexed { i, d -> selectionPrefs.getString("quality_${i + 1}", d) ?: d } }
    val selection = remember { mutableStateOf<PlaybackSelection?>(request.selection) }
    // Null until the first media item is set; playerScreenPersist saves nothing while this differs
    // from the current key.
    val loadedProgressKey = remember { mutableStateOf<String?>(null) }
    // In-memory positions for this screen only, keyed by progress key, used when reloading a
    // selection.
    val sessionPositions = remember { mutableMapOf<String, Long>() }
    val progressTracker = remember { PlaybackProgressTracker() }
    val nextPrompt = remember { mutableStateOf<PlaybackSelection?>(null) }
    // A finished selection asks first: playing it again starts from zero and resets its progress.
    val replayPrompt = remember {
        val start = request.selection
        // A progress entry counts as this selection when its season, episode and version numbers
        // match.
        val finished = request.progress.any {
            it.completed && it.seasonNo == start.seasonNo && it.episodeNo == start.episodeNo && it.versionNo == start.versionNo
        }
        mutableStateOf(if (finished) start.copy(startPositionMs = 0L, progressResetId = UUID.randomUUID().toString()) else null)
    }
    val optionsVisible = remember { mutableStateOf(false) }
    // The controller starts out visible.
    val controllerVisible = remember { mutableStateOf(true) }
    val controllerInteractionSerial = remember { mutableStateOf(0) }
    val networkSuspended = remember { mutableStateOf(false) }
    // retryPosition, retryNonce and retryAttempt are handed to the error listener and the network
    // callback. A nonzero nonce makes the load effect start at retryPosition.
    val retryPosition = remember { mutableStateOf(0L) }
    val retryNonce = remember { mutableStateOf(0L) }
    val retryAttempt = remember { mutableStateOf(0) }
    // Not changed on this screen; it is only handed to the error listener.
    val autoNextEpisode = remember { mutableStateOf(true) }
    // Shared by the view factory, the transport refresh and the key handler, so each reaches the
    // same PlayerView.
    val playerViewRef = remember { AtomicReference<PlayerView?>(null) }
    val onSaveProgress = remember(viewModel) { ProgressSaveReference(viewModel) }
    val player = remember {
        // Network media through the download cache; a saved subtitle file is read from disk.
        val dataSources = DefaultDataSource.Factory(context, DownloadStore.cacheDataSourceFactory())
        // Created once per screen composition and tied to the DisposableEffects keyed on it below.
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(dataSources)).build()
    }
    // Registered first, so it is disposed last: the final position is saved, then the player goes.
    DisposableEffect(player) {
        ReleasePlayerOnDispose(player, selection, request, progressTracker, sessionPositions, onSaveProgress, loadedProgressKey)
    }
    DisposableEffect(player) {
        // Marked active when the player is set up; only exit sets it back to false.
        viewModel.setPlaybackActive(true)
        NoOpOnDispose()
    }
    DisposableEffect(player) {
        val listener = PlayerScreenPlaybackListener(selection, request, progressTracker, player, sessionPositions, onSaveProgress, loadedProgressKey)
        player.addListener(listener)
        RemovePositionListenerOnDispose(player, listener)
    }
    DisposableEffect(player) {
        val listener = PlayerScreenErrorListener(
            player, context, retryPosition, retryAttempt, networkSuspended, retryNonce, request, qualityPriority, autoNextEpisode,
            selection, nextPrompt,
        )
        player.addListener(listener)
        RemovePlaybackListenerOnDispose(player, listener)
    }
    DisposableEffect(player) {
        val listener = PlayerScreenWakeListener(rootView)
        player.addListener(listener)
        KeepScreenOnDispose(player, listener, rootView)
    }
    DisposableEffect(player) {
        // Installs this screen's key handler and background pause on PlayerRemoteKeyBridge,
        // replacing any that were set before.
        PlayerRemoteKeyBridge.handler = RemoteKeyHandler(
            player, request, qualityPriority, playerViewRef, nextPrompt, replayPrompt, optionsVisible, controllerVisible,
            controllerInteractionSerial, selection, sessionPositions, selectionPrefs, progressTracker, onSaveProgress, loadedProgressKey,
        )
        PlayerRemoteKeyBridge.pauseForBackground = { player.pause() }
        ClearRemoteKeyBridgeOnDispose()
    }
    DisposableEffect(player) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = PlayerNetworkCallback(rootView, context, player, networkSuspended, retryPosition, retryNonce)
        // A registration failure is ignored and a null manager skips registration, so playback
        // still runs without network tracking.
        runCatching { manager?.registerDefaultNetworkCallback(callback) }
        UnregisterNetworkCallbackOnDispose(this, manager, callback)
    }
    DisposableEffect(lifecycleOwner) {
        // Pauses whenever the owner reaches ON_PAUSE, for example when the app leaves the
        // foreground.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverOnDispose(lifecycleOwner, observer)
    }
    // Loads the selection, again after a quality change, and again for each retry after a loss.
    LaunchedEffect(selection.value, replayPrompt.value, retryNonce.value) {
        val current = selection.value ?: return@LaunchedEffect
        // While the replay prompt shows, nothing loads. Choosing play sets the selection and
        // clears the prompt, which reruns this effect.
        if (replayPrompt.value != null) return@LaunchedEffect
        val key = current.playerScreenProgressKey()
        // After a network loss it waits 1 s per attempt, clamped to 1–10 s: attempt 0 waits 1 s
        // and attempt 15 waits 10 s. It stops this run if the network is still unusable, and a
        // later nonce change runs it again.
        if (networkSuspended.value) {
            delay(1_000L * retryAttempt.value.coerceIn(1, 10))
            if (!context.isNetworkUsable()) return@LaunchedEffect
            networkSuspended.value = false
        }
        // A retry resumes at the captured retry position. Otherwise it uses the session position
        // for this key, then the selection's start. This holds for as long as retryNonce stays
        // nonzero.
        val start = if (retryNonce.value != 0L) retryPosition.value else sessionPositions[key] ?: current.startPositionMs
        // Cleared around setMediaItem so progress saves fired during the switch are dropped. It is
        // set only after prepare and playWhenReady.
        loadedProgressKey.value = null
        player.setMediaItem(current.mediaItem(), start)
        player.prepare()
        player.playWhenReady = true
        loadedProgressKey.value = key
    }
    val exit = {
        // Pausing saves the position, before the view model waits for that save on exit.
        player.pause()
        viewModel.setPlaybackActive(false)
        onExit()
    }
    // Back closes the options first and exits only when they are already closed.
    BackHandler { if (optionsVisible.value) optionsVisible.value = false else exit() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).also { view ->
                    view.player = player
                    // Stored as soon as the view exists, so remote keys can show its controller.
                    playerViewRef.set(view)
                    // The listener receives the view and the shared states, and it keeps the
                    // next-button visibility and the forced views up to date.
                    player.addListener(
                        TransportRefreshListener(
                            view, request, qualityPriority, selection, sessionPositions, selectionPrefs, playerViewRef, progressTracker,
                            player, onSaveProgress, loadedProgressKey, optionsVisible, replayPrompt, nextPrompt, emptySet(),
                        ),
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        val current = selection.value ?: request.selection
        Column(Modifier.align(Alignment.TopStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(current.displayTitle, color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceAction("کیفیت و نسخه", optionsVisible.value) { optionsVisible.value = !optionsVisible.value }
                ChoiceAction("خروج از پخش", false, onClick = exit)
            }
            if (networkSuspended.value) Text("اتصال برقرار نیست؛ پخش دوباره تلاش می‌کند…", color = Gold)
            // Before switching, the current position is stored under the current key. A quality
            // change keeps that key, so the reload resumes there, while a version change uses
            // another key.
            if (optionsVisible.value) PlayerOptions(current, qualityPriority, optionsVisible) { next ->
                sessionPositions[current.playerScreenProgressKey()] = player.currentPosition
                selection.value = next
            }
        }
        replayPrompt.value?.let { replay ->
            Prompt("این قسمت را کامل دیده‌اید. از ابتدا پخش شود؟", Modifier.align(Alignment.Center)) {
                // Play takes the copy with a zero start and a new progressResetId, and clearing
                // the prompt lets the load effect run.
                Button(onClick = { selection.value = replay; replayPrompt.value = null }, content = AppLabels.playLabel)
                TextButton(onClick = exit, content = AppLabels.laterLabel)
            }
        }
        nextPrompt.value?.let { next ->
            Prompt("قسمت بعد: ${next.displayTitle}", Modifier.align(Alignment.BottomEnd)) {
                // Continue switches to the prepared next selection. Cancel only hides the prompt
                // and leaves the current episode playing.
                Button(onClick = { selection.value = next; nextPrompt.value = null }, content = AppLabels.continueLabel)
                TextButton(onClick = { nextPrompt.value = null }, content = AppLabels.goldCancelLabel)
            }
        }
    }
}

@Composable
private fun Prompt(text: String, modifier: Modifier, actions: @Composable () -> Unit) {
    // Translucent black panel so the prompt stays readable over the video.
    Column(modifier.background(Color.Black.copy(alpha = .8f)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
    }
}

/** The selection's qualities, then the other versions of the same film or episode. */
@Composable
private fun PlayerOptions(
    current: PlaybackSelection,
    qualityPriority: List<String>,
    expanded: MutableState<Boolean>,
    onChoose: (PlaybackSelection) -> Unit,
) {
    // Episodes offer that episode's variants and films offer the film's versions. Only available
    // ones are listed.
    val versions = (current.episode?.variants ?: current.detail.playback?.filmVersions.orEmpty()).filter { it.available }
    // One list mixes the current variant's qualities with the other versions, hence List<Any?> and
    // the type checks below.
    val choices: List<Any?> = current.variant.qualities + versions.filter { it.number != current.variant.number }
    // Index of the current quality, or 0 when it is not found, for initial focus and scrolling.
    val selectedIndex = choices.indexOf(current.quality).coerceAtLeast(0)
    val selectedFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val content = PlayerDropdownItemContent(
        choices,
        { if (it is MediaQuality) movieQualityButtonLabel(it) else (it as MediaVariant).displayVariantTitle() },
        current.quality,
        selectedIndex,
        selectedFocus,
        { choice ->
            if (choice is MediaQuality) {
                onChoose(current.copy(quality = choice))
            } else if (choice is MediaVariant) {
                // Switching version takes that version's preferred quality. A version with no
                // qualities does nothing.
                choice.preferredQuality(qualityPriority)?.let { onChoose(current.copy(variant = choice, quality = it)) }
            }
        },
        expanded,
    )
    LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Items are keyed by their index in the mixed list.
        items(choices.size, key = PlayerDropdownItemKey({ index, _ -> index }, choices), contentType = PlayerDropdownContentType(choices)) { index ->
            content.Content(this, index)
        }
    }
    // Runs once when the options appear, scrolling to and focusing the selected entry.
    LaunchedEffect(Unit) { scrollToSelectedOption(listState, selectedIndex, selectedFocus) }
}

/** The folder MX Player and VLC look in for subtitles. */
internal fun subtitleFolder(): File = File(Environment.getExternalStorageDirectory(), "Subtitles")

/**
 * Opens the selection's video in another player; its subtitle is first placed in subtitleFolder
 * under the video's name, where MX Player and VLC pick it up.
 */
suspend fun launchTvExternalPlayer(context: Context, selection: PlaybackSelection, packageName: String, subtitleFolder: File) {
    // Downloads the subtitle on the IO dispatcher and writes it as postId-seasonNo-episodeNo plus
    // a vtt or srt extension, e.g. 12-1-3.srt. Any failure, such as storage, network or URL
    // errors, leaves subtitle null and the video still opens.
    val subtitle = selection.variant.subtitleUrl.takeIf { it.isNotBlank() }?.let { url ->
        withContext(Dispatchers.IO) {
            runCatching {
                subtitleFolder.mkdirs()
                val extension = if (selection.variant.subtitleType?.contains("vtt", ignoreCase = true) == true) "vtt" else "srt"
                File(subtitleFolder, "${selection.postId}-${selection.seasonNo}-${selection.episodeNo}.$extension").apply {
                    writeBytes(URI.create(url).toURL().readBytes())
                }
            }.getOrNull()
        }
    }
    // Bound to packageName, so only that player is asked to open the video. NEW_TASK lets a
    // non-activity context start it.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(selection.quality.url), "video/*")
        .setPackage(packageName)
        .putExtra("title", selection.displayTitle)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (subtitle != null) {
        // The same saved file is passed under three extras: twice as a Uri array and once as an
        // absolute path.
        intent.putExtra("subs", arrayOf(Uri.fromFile(subtitle)))
            .putExtra("subs.enable", arrayOf(Uri.fromFile(subtitle)))
            .putExtra("subtitles_location", subtitle.absolutePath)
    }
    context.startActivity(intent)
}

/** The choice of MX Player or VLC, after the storage permission the Subtitles folder needs. */
@Composable
internal fun ExternalPlayerDialog(selection: PlaybackSelection, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All-files access (MANAGE_EXTERNAL_STORAGE) is the app op that the system's page turns on.
    val needsPermission = selection.variant.subtitleUrl.isNotBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        context.getSystemService(AppOpsManager::class.java)?.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName,
        ) != AppOpsManager.MODE_ALLOWED
    // Asked only when there is a subtitle to write and on Android 11 or later. A missing
    // AppOpsManager yields null, which also counts as not allowed.
    if (needsPermission) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = AppLabels.subtitlePermissionTitle,
            text = AppLabels.subtitlePermissionText,
            confirmButton = {
                Button(
                    onClick = {
                        runCatching {
                            // A failure to open the settings page is ignored, and the dialog
                            // closes either way.
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                        onDismiss()
                    },
                    content = AppLabels.enableSubtitleFolderLabel,
                )
            },
            dismissButton = { TextButton(onClick = onDismiss, content = AppLabels.goldCancelLabel) },
        )
        // The player choice is not shown in the same pass as the permission request.
        return
    }
    // Package names of the two players offered, with their shown labels.
    val options = listOf(TvExternalPlayerOption("com.mxtech.videoplayer.ad", "MX Player"), TvExternalPlayerOption("org.videolan.vlc", "VLC"))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = AppLabels.externalPlayerTitle,
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEach { option ->
                    ChoiceAction(option.label, false) {
                        scope.launch {
                            // Builds the launch and invokes it with this coroutine's scope. Any
                            // exception is swallowed, and the dialog closes once the attempt
                            // finishes.
                            runCatching { ExternalPlayerLaunch(context, selection, option.packageName, subtitleFolder())(this) }
                            onDismiss()
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = AppLabels.externalPlayerCancelLabel) },
    )
}
