/*
 * Publishes the app's home rows as Android TV preview channels through the TV provider, with one
 * channel per fixed key. sync builds four channel specs from the rows and the continue-watching
 * items, syncContinue refreshes only the continue channel, and clear empties the programs of all
 * four channels. All three do nothing below Android O. Channel ids are cached in private shared
 * preferences next to per-key count and error entries. Each refresh replaces a channel's programs
 * wholesale: it deletes them all, then inserts up to 20 new ones.
 */
package ir.valvonix.tv.launcher

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.TvContractCompat.Channels
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.HomeRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LauncherChannelManager(private val context: Context) {

    /**
     * For each channel key, the bare key maps to the provider channel id, count_<key> to the
     * number of programs last inserted, and error_<key> to the simple class name of the last
     * failure.
     */
    private val prefs = context.getSharedPreferences("ef_launcher_channels", Context.MODE_PRIVATE)
    /**
     * Shared by sync and syncContinue so two refreshes never interleave their delete-then-insert
     * steps on the same channel; clear does not take it.
     */
    private val syncMutex = Mutex()

    /**
     * Titles come from the HomeRow with the matching key when one exists, otherwise from the fixed
     * fallback string; items are deduplicated by id, keeping each id's first occurrence.
     */
    suspend fun sync(
        rows: List<HomeRow>,
        continueItems: List<ContentCard>
    ) = syncMutex.withLock {
        withContext(Dispatchers.IO) {
            // Preview channels are only used from Android O upward, so older devices return
            // without touching the provider.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@withContext

            // Each spec is synced on its own: a thrown error is caught per channel and recorded as
            // count 0 plus the exception class name, and the loop goes on to the next spec.
            val specs = listOf(
                ChannelSpec(
                    key = "continue",
                    title = "ادامه تماشا",
                    items = continueItems.distinctBy { it.id }
                ),
                ChannelSpec(
                    key = "suggestions",
                    title = rows.firstOrNull { it.key == "suggestions" }?.title ?: "ویژه\u200cها",
                    items = rows.firstOrNull { it.key == "suggestions" }?.items.orEmpty().distinctBy { it.id }
                ),
                ChannelSpec(
                    key = "new_and_iranian",
                    title = rows.firstOrNull { it.key == "new_and_iranian" }?.title ?: "بروزرسانی\u200cهای ایرانی",
                    items = rows.firstOrNull { it.key == "new_and_iranian" }?.items.orEmpty().distinctBy { it.id }
                ),
                ChannelSpec(
                    key = "foreign_series",
                    title = rows.firstOrNull { it.key == "foreign_series" }?.title ?: "بروزرسانی\u200cهای خارجی",
                    items = rows.firstOrNull { it.key == "foreign_series" }?.items.orEmpty().distinctBy { it.id }
                )
            )

            // Empty rows are skipped; the continue channel is always processed so it can be cleared.
            specs.filter { it.items.isNotEmpty() || it.key == "continue" }.forEach { spec ->
                runCatching { syncOrClearChannel(spec) }.onFailure { error ->
                    prefs.edit()
                        .putInt("count_${spec.key}", 0)
                        .putString("error_${spec.key}", error.javaClass.simpleName)
                        .apply()
                }
            }
        }
    }

    /**
     * Refreshes only the continue channel; unlike sync, an error thrown by the provider reaches
     * the caller, because nothing here catches it.
     */
    suspend fun syncContinue(items: List<ContentCard>) = syncMutex.withLock {
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@withContext
            syncOrClearChannel(
                ChannelSpec(
                    key = "continue",
                    title = "ادامه تماشا",
                    items = items.distinctBy { it.id }
                )
            )
        }
    }

    /**
     * With items, this hands off to syncChannel; with none, it deletes the channel's programs but
     * keeps the channel row and its cached id, then records count 0 and drops any stale error.
     */
    private fun syncOrClearChannel(spec: ChannelSpec) {
        if (spec.items.isNotEmpty()) {
            syncChannel(spec)
            return
        }

        // resolveChannelId gives -1 when neither prefs nor the provider know this channel, and
        // then nothing is deleted.
        val channelId = resolveChannelId(spec.key)
        if (channelId > 0L) {
            context.contentResolver.delete(
                TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
                null,
                null
            )
        }
        prefs.edit()
            .putInt("count_${spec.key}", 0)
            .remove("error_${spec.key}")
            .apply()
    }

    /**
     * Each key is handled inside its own runCatching, so a failure on one key does not stop the
     * others; prefs are reset only for keys whose channel id was found.
     */
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@withContext
            listOf("continue", "suggestions", "new_and_iranian", "foreign_series").forEach { key ->
                runCatching {
                    val channelId = resolveChannelId(key)
                    if (channelId > 0L) {
                        context.contentResolver.delete(
                            TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
                            null,
                            null
                        )
                        prefs.edit()
                            .putInt("count_$key", 0)
                            .remove("error_$key")
                            .apply()
                    }
                }
            }
        }
    }

    /**
     * A known channel is updated in place; if the update affects no rows, the id is treated as
     * stale and a new channel is inserted instead.
     */
    private fun syncChannel(spec: ChannelSpec) {
        var channelId = resolveChannelId(spec.key)
        if (channelId > 0L) {
            val updated = context.contentResolver.update(
                TvContractCompat.buildChannelUri(channelId),
                channelValues(spec),
                null,
                null
            )
            if (updated <= 0) channelId = -1L
        }
        if (channelId <= 0L) {
            val uri = context.contentResolver.insert(
                TvContractCompat.Channels.CONTENT_URI,
                channelValues(spec)
            ) ?: return
            // The inserted channel's id is the numeric last segment of the returned URI; if the
            // insert returns null or that segment is not a number, the method returns without
            // writing a count or an error.
            channelId = uri.lastPathSegment?.toLongOrNull() ?: return
            prefs.edit().putLong(spec.key, channelId).apply()
        }

        // All existing programs are removed first, so the channel shows exactly the current list
        // in its current order.
        context.contentResolver.delete(
            TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
            null,
            null
        )

        // Weight falls from 1000 for the first item to 981 for the twentieth, ranking earlier
        // items higher. A program whose insert throws or returns null becomes null and is dropped,
        // so the stored count is the number of successful inserts.
        val inserted = spec.items.distinctBy { it.id }.take(20).mapIndexedNotNull { index, item ->
            val previewImageUri = item.backdrop.ifBlank { item.poster }
            val progressText = item.progress?.let { progress ->
                buildString {
                    append("٪")
                    // The percent is clamped to 0..100 and truncated, so 45.7 becomes 45 and 130
                    // becomes 100.
                    append(progress.percent.coerceIn(0f, 100f).toInt())
                    append(" تماشا شده")
                    // Season and episode are added only for series where both numbers are
                    // positive.
                    if (item.type == "series" && progress.seasonNo > 0 && progress.episodeNo > 0) {
                        append(" — فصل ")
                        append(progress.seasonNo)
                        append("، قسمت ")
                        append(progress.episodeNo)
                    }
                }
            }
            // The continue channel shows progress text before the excerpt, and the other channels
            // show update text before it; blank parts are dropped, duplicates collapse, and the
            // rest is joined by newlines.
            val description = if (spec.key == "continue") {
                listOf(progressText.orEmpty(), item.excerpt)
            } else {
                listOf(item.updateText, item.excerpt)
            }.filter { it.isNotBlank() }.distinct().joinToString("\n")
            // Continue items link to the resume host and others to the content host; the internal
            // provider id joins the channel key and the item id.
            val program = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(
                    if (item.type == "series") {
                        TvContractCompat.PreviewPrograms.TYPE_TV_SERIES
                    } else {
                        TvContractCompat.PreviewPrograms.TYPE_MOVIE
                    }
                )
                .setTitle(item.title)
                .setDescription(description)
                .setPosterArtAspectRatio(TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9)
                .setIntentUri(
                    Uri.parse(
                        "valvonix://${if (spec.key == "continue") "resume" else "content"}/${item.id}"
                    )
                )
                .setInternalProviderId("${spec.key}-${item.id}")
                .setWeight(1000 - index)
            if (previewImageUri.isNotBlank()) {
                program.setPosterArtUri(Uri.parse(previewImageUri))
            }
            runCatching {
                context.contentResolver.insert(
                    TvContractCompat.PreviewPrograms.CONTENT_URI,
                    program.build().toContentValues()
                )
            }.getOrNull()
        }
        prefs.edit()
            .putInt("count_${spec.key}", inserted.size)
            .remove("error_${spec.key}")
            .apply()
    }

    /**
     * Prefs are checked first. Otherwise every channel is scanned for the internal provider id
     * valvonix-<key>, which channelValues writes, and the first match is cached and returned; -1
     * means none was found.
     */
    private fun resolveChannelId(key: String): Long {
        val cached = prefs.getLong(key, -1L)
        if (cached > 0L) return cached
        val providerId = "valvonix-$key"
        val projection = arrayOf(Channels._ID, Channels.COLUMN_INTERNAL_PROVIDER_ID)
        context.contentResolver.query(Channels.CONTENT_URI, projection, null, null, null)?.use { cursor ->
            val idIndex = cursor.getColumnIndex(Channels._ID)
            val providerIndex = cursor.getColumnIndex(Channels.COLUMN_INTERNAL_PROVIDER_ID)
            while (cursor.moveToNext()) {
                if (providerIndex >= 0 && cursor.getString(providerIndex) == providerId && idIndex >= 0) {
                    val id = cursor.getLong(idIndex)
                    prefs.edit().putLong(key, id).apply()
                    return id
                }
            }
        }
        return -1L
    }

    /**
     * The internal provider id written here is what resolveChannelId searches for, so the two
     * formats must stay in step.
     */
    private fun channelValues(spec: ChannelSpec) = Channel.Builder()
        .setType(Channels.TYPE_PREVIEW)
        .setDisplayName(spec.title)
        .setInternalProviderId("valvonix-${spec.key}")
        .setAppLinkIntentUri(Uri.parse("valvonix://home"))
        .build()
        .toContentValues()

    /**
     * Unlike clear, this deletes the channel row itself and forgets its cached id, count and error
     * entries.
     */
    private fun removeChannel(key: String) {
        val channelId = prefs.getLong(key, -1L)
        if (channelId > 0L) {
            context.contentResolver.delete(
                TvContractCompat.buildChannelUri(channelId),
                null,
                null
            )
        }
        prefs.edit().remove(key).remove("count_$key").remove("error_$key").apply()
    }

    /**
     * The key is used both as the prefs key and as the suffix of the channel and program provider
     * ids.
     */
    private data class ChannelSpec(
        val key: String,
        val title: String,
        val items: List<ContentCard>
    )
}
