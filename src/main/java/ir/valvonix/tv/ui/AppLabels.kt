/*
 * Holds fixed Persian UI text as composable lambdas stored in object vals, so each lambda is
 * created once and callers pass the same instance into a content slot. Values typed RowScope.() ->
 * Unit fit slots whose content lambda has a RowScope receiver, while plain () -> Unit values fit
 * slots with no receiver. No value holds state; they differ only in text, font weight and whether
 * they use the Gold color.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.valvonix.tv.ui.theme.Gold

/**
 * Shared composable lambdas (button labels, dialog titles and texts, placeholders) used by ValvoNixTvApp.
 */
internal object AppLabels {

    /**
     * Bold text in the default color; among the RowScope labels, only this, cancelLabel,
     * confirmDeleteLabel and enableSubtitleFolderLabel set a font weight.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "خروج", fontWeight = FontWeight.Bold)
    }

    /**
     * Same text as goldCancelLabel, but bold and in the default color rather than Gold.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "انصراف", fontWeight = FontWeight.Bold)
    }

    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "تأیید حذف", fontWeight = FontWeight.Bold)
    }

    /**
     * No weight or color is given, so Text uses the ambient text style and content color, as
     * continueLabel, laterLabel, pauseLabel and deleteLabel also do.
     */
    internal val playLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "پخش")
    }

    internal val continueLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "ادامه")
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "بعداً")
    }

    internal val pauseLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "توقف")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "حذف")
    }

    /**
     * Same content as externalPlayerCancelLabel, yet it is a separate value, so editing one leaves the
     * other unchanged.
     */
    internal val goldCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "انصراف", color = Gold)
    }

    internal val externalPlayerCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "انصراف", color = Gold)
    }

    internal val enableSubtitleFolderLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "فعال‌کردن مجوز و ساخت Subtitles", fontWeight = FontWeight.Bold)
    }

    /**
     * With no RowScope receiver, this value and those after it fit slots that take a plain
     * composable lambda; its Gold bold styling matches externalPlayerTitle.
     */
    internal val subtitlePermissionTitle: @Composable () -> Unit =  @Composable {
        Text(text = "مجوز پوشه زیرنویس", color = Gold, fontWeight = FontWeight.Bold)
    }

    internal val subtitlePermissionText: @Composable () -> Unit = @Composable {
        // Stacks the three paragraphs with 10 dp gaps and aligns them to the start edge, which is
        // the right side under a right-to-left layout direction.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("برای انتقال و فعال‌سازی زیرنویس در MX Player و VLC، فقط یک‌بار دسترسی حافظه را فعال کنید. برنامه پوشه زیر را خودش می‌سازد:")
            // Only displays the path; nothing in this lambda creates the folder.
            Text("/storage/emulated/0/Subtitles", fontWeight = FontWeight.Bold, color = Gold)
            Text("در صفحه بعد مجوز دسترسی فایل‌ها را برای ValvoNix فعال کنید و سپس به برنامه برگردید.")
        }
    }

    internal val updateReadyTitle: @Composable () -> Unit = @Composable {
        Text("بروزرسانی جدید آماده است")
    }

    /**
     * Renders nothing, for a slot that requires a composable but should stay empty.
     */
    internal val emptyIcon: @Composable () -> Unit = @Composable { }

    internal val externalPlayerTitle: @Composable () -> Unit = @Composable {
        Text(text = "پخش با پلیر دیگر", color = Gold, fontWeight = FontWeight.Bold)
    }

    /**
     * Differs from titlePlaceholder only by the parenthetical marking the field as optional; both
     * placeholders take their color from the enclosing composable.
     */
    internal val optionalTitlePlaceholder: @Composable () -> Unit = @Composable {
        Text(
            text = "نام فیلم یا سریال (اختیاری)",
        )
    }

    internal val titlePlaceholder: @Composable () -> Unit = @Composable {
        Text(
            text = "نام فیلم یا سریال",
        )
    }

    internal val commentPlaceholder: @Composable () -> Unit = @Composable {
        Text(
            text = "دیدگاه خود را بنویسید",
        )
    }
}
