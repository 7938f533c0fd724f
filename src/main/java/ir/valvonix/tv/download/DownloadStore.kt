/*
 * Keeps one media3 DownloadManager over a SimpleCache in filesDir/offline_video and republishes
 * the indexed downloads whose JSON metadata parses as a StateFlow list. initialize must run before
 * add, pause, resume, remove or cacheDataSourceFactory, because they read lateinit fields; later
 * calls to initialize return at once. add builds an id, puts the metadata into the request data
 * and hands the request to EhsanDownloadService, while any subtitle file is fetched on a separate
 * IO coroutine. Manager callbacks call publish, which rereads the whole index, and a removed
 * download also loses its subtitle file.
 */
package ir.valvonix.tv.download

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import ir.valvonix.tv.data.DownloadMetadata
import ir.valvonix.tv.data.OfflineDownload
import ir.valvonix.tv.data.PlaybackSelection
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object DownloadStore {
    /**
     * Stop reason set by pause; a download with a nonzero stop reason stays stopped until resume
     * sets STOP_REASON_NONE.
     */
    const val STOP_REASON_PAUSED = 1001

    /**
     * SupervisorJob keeps one failed subtitle job from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableDownloads = MutableStateFlow<List<OfflineDownload>>(emptyList())

    val downloads: StateFlow<List<OfflineDownload>> = mutableDownloads
    lateinit var downloadManager: DownloadManager
        private set

    private lateinit var appContext: Context
    private lateinit var databaseProvider: StandaloneDatabaseProvider
    private lateinit var downloadCache: SimpleCache

    @Synchronized
    fun initialize(context: Context) {
        // downloadManager is assigned after the other fields, so once it is initialized they are
        // too, and a second SimpleCache is never opened on the same folder.
        if (::downloadManager.isInitialized) return
        appContext = context.applicationContext
        databaseProvider = StandaloneDatabaseProvider(appContext)
        // NoOpCacheEvictor never evicts, so downloaded media stays until its download is removed.
        downloadCache = SimpleCache(
            File(appContext.filesDir, "offline_video"),
            NoOpCacheEvictor(),
            databaseProvider,
        )
        downloadManager = DownloadManager(
            appContext,
            databaseProvider,
            downloadCache,
            httpFactory(),
            Executors.newFixedThreadPool(3),
        ).apply {
            // At most two downloads transfer at once, although the executor has three threads.
            maxParallelDownloads = 2
            addListener(object : DownloadManager.Listener {
                override fun onDownloadChanged(
                    downloadManager: DownloadManager,
                    download: Download,
                    finalException: Exception?,
                ) {
                    publish()
                }

                override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                    // Reads the subtitle path from the removed download's request data before the
                    // list is republished.
                    metadata(download)?.subtitleFile
                        ?.takeIf { it.isNotBlank() }
                        ?.let { File(it).delete() }
                    publish()
                }

                override fun onDownloadsPausedChanged(
                    downloadManager: DownloadManager,
                    downloadsPaused: Boolean,
                ) {
                    publish()
                }
            })
        }
        // Fills the flow with downloads already stored before any callback fires.
        publish()
    }

    /**
     * With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes playback read from HTTP instead of
     * failing.
     */
    fun cacheDataSourceFactory(): DataSource.Factory = CacheDataSource.Factory()
        .setCache(downloadCache)
        .setUpstreamDataSourceFactory(httpFactory())
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    fun add(selection: PlaybackSelection, userId: Long) {
        // hashCode turns the episode key or title into an Int; different keys can give the same
        // number.
        val episodeKey = selection.episodeKey.ifBlank { selection.episode?.title.orEmpty() }.hashCode()
        // For example userId 7, postId 42, season 1, episode 3, key hash h, version 2 and quality
        // "720p" give "7_42_1_3_h_2_720p", so the same selection always maps to the same download
        // id.
        val baseId = listOf(
            userId,
            selection.postId,
            selection.seasonNo,
            selection.episodeNo,
            episodeKey,
            selection.versionNo,
            selection.quality.quality.ifBlank { selection.quality.label },
        ).joinToString("_")
        // A subtitle file is planned only for a nonblank URL and is named after the download id.
        val subtitleTarget = selection.variant.subtitleUrl
            .takeIf { it.isNotBlank() }
            ?.let {
                File(
                    subtitleDirectory(),
                    "$baseId.${subtitleExtension(selection.variant.subtitleType)}",
                )
            }
        val metadata = DownloadMetadata(
            id = baseId,
            userId = userId,
            postId = selection.postId,
            title = selection.detail.card.title,
            subtitle = selection.episode?.let {
                // Joins the season title and episode title with an Arabic comma, skipping a null
                // season title; with no episode the subtitle is empty.
                listOfNotNull(selection.season?.title, it.title).joinToString("، ")
            }.orEmpty(),
            poster = selection.detail.card.poster,
            itemType = selection.itemType,
            seasonNo = selection.seasonNo,
            episodeNo = selection.episodeNo,
            versionNo = selection.versionNo,
            versionTitle = selection.variant.title,
            quality = selection.quality.quality.ifBlank { selection.quality.label },
            videoUrl = selection.quality.url,
            mimeType = selection.quality.mimeType.ifBlank { "video/mp4" },
            subtitleUrl = selection.variant.subtitleUrl,
            subtitleType = selection.variant.subtitleType.orEmpty(),
            subtitleFile = subtitleTarget?.absolutePath.orEmpty(),
        )
        // The request data is the only place the metadata is kept; metadata() parses it back.
        val request = DownloadRequest.Builder(baseId, Uri.parse(selection.quality.url))
            .setMimeType(metadata.mimeType)
            .setData(metadata.toJson().toString().toByteArray(Charsets.UTF_8))
            .build()
        EhsanDownloadService.sendAdd(appContext, request)
        if (subtitleTarget != null) {
            // The subtitle fetch runs apart from the video download, so its failure leaves no file
            // and does not affect the video.
            scope.launch { downloadSubtitle(metadata.subtitleUrl, subtitleTarget) }
        }
    }

    fun pause(id: String) = EhsanDownloadService.sendStopReason(appContext, id, STOP_REASON_PAUSED)

    fun resume(id: String) = EhsanDownloadService.sendStopReason(appContext, id, Download.STOP_REASON_NONE)

    fun remove(id: String) = EhsanDownloadService.sendRemove(appContext, id)

    /**
     * Searches the list from the last publish, not the live index.
     */
    fun find(id: String): OfflineDownload? = mutableDownloads.value.firstOrNull { it.metadata.id == id }

    private fun publish() {
        // Guards against a call before initialize has assigned the manager.
        if (!::downloadManager.isInitialized) return
        // Downloads whose data cannot be parsed as metadata are left out of the list. The index
        // holds finished downloads too, which currentDownloads leaves out, so they stay playable.
        val all = downloadManager.downloadIndex.getDownloads().use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.download) }
        }
        mutableDownloads.value = all.mapNotNull { download ->
            metadata(download)?.let {
                OfflineDownload(
                    metadata = it,
                    state = download.state,
                    percent = download.percentDownloaded,
                    bytesDownloaded = download.bytesDownloaded,
                    contentLength = download.contentLength,
                    stopReason = download.stopReason,
                    failureReason = download.failureReason,
                )
            }
        }.sortedByDescending { it.metadata.id }
    }

    /**
     * Any parse failure gives null, which publish skips and onDownloadRemoved treats as having no
     * subtitle file.
     */
    private fun metadata(download: Download): DownloadMetadata? = runCatching {
        DownloadMetadata.fromJson(JSONObject(String(download.request.data, Charsets.UTF_8)))
    }.getOrNull()

    private fun httpFactory(): DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("ValvoNixTV/1.0.8")
        .setConnectTimeoutMs(20_000)
        .setReadTimeoutMs(30_000)
        .setAllowCrossProtocolRedirects(true)

    private fun subtitleDirectory(): File = File(appContext.filesDir, "offline_subtitles").apply {
        mkdirs()
    }

    /**
     * Any type containing "vtt" in any case gives "vtt"; everything else, null included, gives
     * "srt".
     */
    private fun subtitleExtension(type: String?): String = if (
        type?.contains("vtt", ignoreCase = true) == true
    ) {
        "vtt"
    } else {
        "srt"
    }

    private fun downloadSubtitle(url: String, destination: File) {
        // A file that already exists is not fetched again when the same selection is added twice.
        if (url.isBlank() || destination.exists()) return
        // An address that is not a valid HTTP URL is skipped, as a failed fetch is.
        val connection = (
            runCatching { URI.create(url).toURL().openConnection() }.getOrNull() as? HttpURLConnection ?: return
        ).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ValvoNixTV/1.0.8")
        }
        try {
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            }
        } catch (_: Exception) {
            // Drop any partially written file.
            destination.delete()
        } finally {
            // Runs whether the copy succeeded or failed.
            connection.disconnect()
        }
    }
}
