package ir.valvonix.tv

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import ir.valvonix.tv.standin.ApiStandIn
import ir.valvonix.tv.ui.MainViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity as a person would, through the Compose semantics tree (ui-test is not
 * served): finds texts, clicks and types, and waits while the app talks to the stand-in server.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppDriver(intent: Intent? = null, server: ApiStandIn? = null) {
    val app: ValvoNixApplication = ApplicationProvider.getApplicationContext()

    /** Windows that were there before this launch, such as those of earlier tests. */
    private val earlierWindows = windows()

    init {
        unstickComposeDispatcher()
        live += this
        // A server chosen earlier in the app's settings: the start talks to it from the first call.
        server?.let { app.repository.selectServer(it.domain) }
    }

    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()
    val viewModel: MainViewModel
        get() = MainActivity::class.java.getDeclaredField("activeViewModel").let { it.isAccessible = true; it.get(activity) as MainViewModel }

    /**
     * Robolectric drops the main looper's queued messages between tests, but Compose's UI
     * dispatcher, a static, still believes its dispatch is scheduled and never posts again, so
     * nothing recomposes after the first test of a JVM. Clearing its flags lets it post again.
     */
    private fun unstickComposeDispatcher() {
        val type = androidx.compose.ui.platform.AndroidUiDispatcher::class.java
        val dispatcher = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor] as androidx.compose.ui.platform.AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
            type.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        (type.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** This launch's windows: the activity's and its dialogs'. */
    private fun roots(): List<View> = windows().filter { window -> earlierWindows.none { it === window } } +
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
            .filter { dialog -> windows().none { it === dialog } }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // Lays out what the last frames composed, as a drawn frame would, before reading it.
        return roots().flatMap(::composeRoots).onEach { it.measureAndLayoutForTest() }
            .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ", transform = AnnotatedString::text)

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Idles the main looper until the condition holds, while the app's background work runs. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; the screen shows: ${texts()}; state: ${runCatching { viewModel.state.value }.getOrNull()}")
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 20_000) = waitUntil("\"$text\"", timeoutMs) { has(text) }

    /** Clicks the clickable node whose own text is exactly, or else contains, the text. */
    fun click(text: String) {
        waitFor(text)
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = clickable.firstOrNull { it.text() == text } ?: clickable.firstOrNull { it.text().contains(text) }
            ?: clickable.first { candidate -> candidate.children.any { it.text() == text } }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Moves focus to the focusable element that shows the text. */
    fun focus(text: String) {
        waitFor(text)
        val node = nodes().filter { it.text() == text }.firstNotNullOf { match ->
            generateSequence(match) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.RequestFocus) != null }
        }
        node.config[SemanticsActions.RequestFocus].action!!.invoke()
        idle()
    }

    /** Moves focus to the card showing the text and presses the remote's select key on it. */
    fun press(text: String, holdMs: Long = 0) {
        focus(text)
        key(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER)
        // Held for real time: the long-press timer runs off the main looper.
        val release = System.currentTimeMillis() + holdMs
        while (System.currentTimeMillis() < release) {
            idle()
            Thread.sleep(20)
        }
        key(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Scrolls every list down, as holding the remote's down key would. */
    fun scrollDown() {
        nodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }.forEach { it(0f, 5_000f) }
        idle()
    }

    /** One key event of the remote, through the activity as the system delivers it. */
    fun key(action: Int, code: Int) {
        activity.dispatchKeyEvent(android.view.KeyEvent(action, code))
        idle()
    }

    /** Types into the text field whose label is the text. */
    fun type(label: String, value: String) {
        waitFor(label)
        fun SemanticsNode.contains(text: String): Boolean = text() == text || children.any { it.contains(text) }
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && it.contains(label) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Enters the stand-in's domain in the server-domain field, as a user would. */
    fun useServer(server: ApiStandIn) {
        // On a fresh install the start fails on the built-in domains, none of which answers here.
        waitUntil("the start to fail without a server") { viewModel.state.value.error != null }
        type("دامنه سرور", server.domain)
        click("ثبت دامنه")
    }

    /** The player of the player screen, while it shows. */
    fun player(): androidx.media3.common.Player? {
        fun find(view: View): androidx.media3.ui.PlayerView? = view as? androidx.media3.ui.PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)?.player
    }

    /** Waits for the player to load its media: ready, or already ended, as Robolectric's audio track takes PCM at once. */
    fun playUntilReady(): androidx.media3.common.Player {
        val loaded = listOf(androidx.media3.common.Player.STATE_READY, androidx.media3.common.Player.STATE_ENDED)
        waitUntil("the player to be ready", timeoutMs = 40_000) { player()?.playbackState in loaded }
        return player()!!
    }

    /** Draws what the screen shows into a PNG. */
    fun screenshot(file: java.io.File) {
        val view = activity.window.decorView
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        if (!live.remove(this)) return
        controller.pause().stop().destroy()
        idle()
    }

    companion object {
        private val live = mutableListOf<AppDriver>()

        /** Ends every launch of the test, so its player and work stop with it. */
        fun closeAll() {
            live.toList().forEach { it.close() }
            endProcess()
        }

        /**
         * What a process restart clears on a device: DownloadStore, a process-wide object, would
         * otherwise keep the cache and database of a test whose files Robolectric has removed.
         */
        private fun endProcess() {
            val store = ir.valvonix.tv.download.DownloadStore::class.java
            fun field(name: String) = store.getDeclaredField(name).apply { isAccessible = true }
            runCatching { (field("downloadManager").get(null) as? androidx.media3.exoplayer.offline.DownloadManager)?.release() }
            runCatching { (field("downloadCache").get(null) as? androidx.media3.datasource.cache.SimpleCache)?.release() }
            listOf("downloadManager", "downloadCache", "databaseProvider", "appContext").forEach { field(it).set(null, null) }
        }
    }
}
