// Stand-in for the TV launcher's provider (authority android.media.tv), which is the device's: a
// plain in-memory ContentProvider that stores channels and preview programs and answers the
// inserts, updates, deletes and queries LauncherChannelManager makes, by TvContract's columns.
package ir.valvonix.tv.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri

/**
 * Ignores selection, selection arguments and sort order in every update, delete and query, unlike
 * the platform's TvProvider, which filters and orders rows by them.
 */
class TvProviderStandIn : ContentProvider() {
    val channels = linkedMapOf<Long, ContentValues>()
    val programs = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun isChannel(uri: Uri) = uri.pathSegments.firstOrNull() == "channel"

    /** The programs of one channel, ranked by weight as a launcher shows them. */
    @Synchronized
    fun programsOf(channelId: Long): List<ContentValues> = programs.values
        .filter { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId }
        .sortedByDescending { it.getAsInteger(TvContract.PreviewPrograms.COLUMN_WEIGHT) }

    @Synchronized
    fun channelId(internalProviderId: String): Long? =
        channels.entries.firstOrNull { it.value.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID) == internalProviderId }?.key

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        (if (isChannel(uri)) channels else programs)[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        val table = if (isChannel(uri)) channels else programs
        val row = table[id] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        uri.getQueryParameter("channel")?.toLongOrNull()?.let { channelId ->
            val ids = programs.filterValues { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId }.keys
            ids.forEach(programs::remove)
            return ids.size
        }
        val table = if (isChannel(uri)) channels else programs
        return if (table.remove(ContentUris.parseId(uri)) != null) 1 else 0
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val table = if (isChannel(uri)) channels else programs
        val columns = projection ?: arrayOf(TvContract.Channels._ID)
        return MatrixCursor(columns).apply {
            // Lists every row of the table even when the URI names one id, where TvProvider
            // returns only that row.
            table.forEach { (id, row) -> addRow(columns.map { if (it == TvContract.Channels._ID) id else row.get(it) }) }
        }
    }

    override fun getType(uri: Uri): String? = null
}
