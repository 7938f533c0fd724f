package ir.valvonix.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/** The colours of res/values/colors.xml (ef_gold, ef_surface, ef_background, ef_white). */
val Gold = Color(0xFFE5B44B)
val GoldDark = Color(0xFFA67C22)
val surfaceBlack = Color(0xFF17171B)
val Background = Color(0xFF0B0B0D)

/** Dark, gold-accented Material theme; the app's texts are Persian, so layout runs right to left. */
@Composable
fun EhsanTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            onPrimary = Color.Black,
            secondary = GoldDark,
            background = Background,
            onBackground = Color.White,
            surface = surfaceBlack,
            onSurface = Color.White,
        ),
    ) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}
