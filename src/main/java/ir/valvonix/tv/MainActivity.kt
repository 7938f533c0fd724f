package ir.valvonix.tv

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.valvonix.tv.ui.ValvoNixTvApp
import ir.valvonix.tv.ui.MainViewModel
import ir.valvonix.tv.ui.PlayerRemoteKeyBridge
import ir.valvonix.tv.ui.theme.EhsanTheme

class MainActivity : ComponentActivity() {
    private var activeViewModel: MainViewModel? = null

    /**
     * The bridge gets the event first; only when it returns false does the event reach normal
     * dispatch and focus handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        PlayerRemoteKeyBridge.dispatch(event) || super.dispatchKeyEvent(event)

    override fun onStop() {
        PlayerRemoteKeyBridge.pauseImmediately()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // This is null before the first composition, so a resume that comes before content is
        // composed refreshes nothing.
        activeViewModel?.refreshHomeSnapshot()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps the intent getter in step with the latest link.
        setIntent(intent)
        openLauncherIntent(intent)
    }

    private fun openLauncherIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "valvonix") return
        when (uri.host) {
            "resume" -> uri.pathSegments.firstOrNull()?.toLongOrNull()?.let {
                activeViewModel?.openFromLauncher(it, resume = true)
            }
            "content" -> uri.pathSegments.firstOrNull()?.toLongOrNull()?.let { activeViewModel?.openFromLauncher(it) }
            "home" -> activeViewModel?.goHome()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        @Suppress("DEPRECATION")
        window.decorView.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 2103)
        }
        val app = application as ValvoNixApplication
        setContent {
            EhsanTheme {
                val viewModel: MainViewModel = viewModel(
                    factory = MainViewModel.Factory(
                        app.repository,
                        app.launcherChannels,
                        app.getSharedPreferences("ef_playback_preferences", MODE_PRIVATE)
                    )
                )
                // This is assigned on every recomposition, but viewModel() returns the same
                // instance for this activity, so the field stays stable.
                activeViewModel = viewModel
                LaunchedEffect(Unit) { openLauncherIntent(intent) }
                ValvoNixTvApp(viewModel)
            }
        }
    }
}
