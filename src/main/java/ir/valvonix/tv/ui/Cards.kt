/*
 * Draws the focusable pieces the screens share: a choice chip, an IMDb badge, poster and landscape
 * cards and an offline download row, plus two helpers that build version and quality labels. Each
 * composable keeps its own focus flag in remembered state, sets it from onFocusChanged and uses it
 * to change colour or outline. The cards report focus through onSelect. DownloadRow pauses,
 * resumes and removes a download by calling DownloadStore with the metadata id.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download
import coil.compose.AsyncImage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.OfflineDownload
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.ui.theme.Gold
import ir.valvonix.tv.ui.theme.GoldDark
import ir.valvonix.tv.ui.theme.surfaceBlack

/** A focusable choice: gold while focused, dark gold while selected. */
@Composable
fun ChoiceAction(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When the chip is both focused and selected, focus wins: the background is Gold rather than
    // GoldDark, and the text is black in both cases.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable, so it sees the focus of the clickable element. clip
    // comes before background, so the fill gets rounded corners. The padding comes last, so it
    // lies inside the clickable area.
    Text(
        label,
        color = if (focused || selected) Color.Black else Color.White,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Gold else if (selected) GoldDark else surfaceBlack)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
fun RatingBadge(imdb: String) {
    // The text is built as given, so callers check imdb with isNotBlank before drawing the badge.
    Text(
        "IMDb $imdb",
        color = Color.Black,
        fontSize = 11.sp,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Gold).padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

/** Poster (2:3) with the title below; onSelect runs when the card takes focus. */
@Composable
fun PosterCard(
    card: ContentCard,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = false,
    onClick: () -> Unit,
    onSelect: () -> Unit = {},
) {
    var focused by remember { mutableStateOf(false) }
    // onSelect fires on each focus gain and never on loss, so moving across a row calls it once
    // for each card reached. The outline is Gold only while focused and transparent otherwise. The
    // width is a fixed 130dp in rows, and fillWidth lets a grid cell set it instead.
    Column(
        modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier.width(130.dp))
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onSelect() }
            .border(2.dp, if (focused) Gold else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
    ) {
        AsyncImage(
            model = card.poster,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)).background(surfaceBlack),
        )
        Text(card.title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (card.imdb.isNotBlank()) RatingBadge(card.imdb)
    }
}

/** Backdrop (16:9) with the title and the update text. */
@Composable
fun LandscapeUpdateCard(card: ContentCard, modifier: Modifier, onClick: () -> Unit, onSelect: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier
            .width(220.dp)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onSelect() }
            .border(2.dp, if (focused) Gold else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
    ) {
        // A blank backdrop falls back to the poster, cropped to 16:9.
        AsyncImage(
            model = card.backdrop.ifBlank { card.poster },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)).background(surfaceBlack),
        )
        Text(card.title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The gold update line is added only when there is update text.
        if (card.updateText.isNotBlank()) Text(card.updateText, color = Gold, fontSize = 11.sp, maxLines = 1)
    }
}

/** One offline download: its progress, and pause / resume / remove through DownloadStore. */
@Composable
fun DownloadRow(item: OfflineDownload, onPlay: () -> Unit) {
    val metadata = item.metadata
    // Paused is read from stopReason, not from state, and the status text below tests it only
    // after the completed and failed cases.
    val paused = item.stopReason == DownloadStore.STOP_REASON_PAUSED
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.weight(1f)) {
            Text(listOf(metadata.title, metadata.subtitle).filter { it.isNotBlank() }.joinToString(" — "), color = Color.White)
            Text(
                when {
                    item.state == Download.STATE_COMPLETED -> "کامل شد — ${metadata.quality}"
                    item.state == Download.STATE_FAILED -> "دانلود ناموفق بود"
                    paused -> "متوقف — ${item.percent.coerceAtLeast(0f).toInt()}٪"
                    else -> "در حال دانلود — ${item.percent.coerceAtLeast(0f).toInt()}٪"
                },
                color = Gold,
                fontSize = 12.sp,
            )
        }
        // Completed gives play, paused gives resume, failed gives neither, and any other state
        // gives pause; delete is added in every state.
        if (item.state == Download.STATE_COMPLETED) {
            Button(onClick = onPlay, content = AppLabels.playLabel)
        } else if (paused) {
            Button(onClick = { DownloadStore.resume(metadata.id) }, content = AppLabels.continueLabel)
        } else if (item.state != Download.STATE_FAILED) {
            Button(onClick = { DownloadStore.pause(metadata.id) }, content = AppLabels.pauseLabel)
        }
        Button(onClick = { DownloadStore.remove(metadata.id) }, content = AppLabels.deleteLabel)
    }
}

/**
 * A blank title becomes "نسخه" plus the number, the labels follow, and blanks and repeats are
 * dropped. Example: title "", number 2, labels ["دوبله", "دوبله"] gives "نسخه 2 · دوبله".
 */
fun MediaVariant.displayVariantTitle(): String =
    (listOf(title.ifBlank { "نسخه $number" }) + labels).filter { it.isNotBlank() }.distinct().joinToString(" · ")

/**
 * A blank label falls back to the quality value, and a note is appended when present: label "",
 * quality "720", note "x265" gives "720 — x265".
 */
fun movieQualityButtonLabel(quality: MediaQuality): String =
    listOf(quality.label.ifBlank { quality.quality }, quality.note).filter { it.isNotBlank() }.joinToString(" — ")
