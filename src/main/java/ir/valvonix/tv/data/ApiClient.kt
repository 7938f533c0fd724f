/*
 * Wraps a JSON-over-HTTP API in suspend functions. Each public method builds a path, query or JSON
 * body, passes it to request, and maps the returned JSONObject into a model type through
 * converters such as toAppConfig or toBrowsePage. request runs on the IO dispatcher and takes base
 * URLs from the shared ServerStore, marking a server healthy or unhealthy, with a quarantine time,
 * as answers arrive. GET calls with several candidates race the servers through requestFastRead,
 * either at once for config or after the primary fails; other calls try the candidates one after
 * another. requestAt performs a single HTTP exchange and turns statuses that are not accepted into
 * ApiException.
 */
package ir.valvonix.tv.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ApiClient(private val servers: ServerStore, context: Context) {
    /**
     * Falls back to a random UUID when ANDROID_ID is null or blank; that UUID lives only as long
     * as this instance, so another client instance would report a different id.
     */
    private val installId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString()
    /**
     * Blank parts are dropped before joining, so manufacturer "Acme" with a blank model gives
     * "Acme"; if both are blank the name becomes "Android TV".
     */
    private val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Android TV" }

    suspend fun config(): AppConfig {
        val json = request("config")
        // Server domains from the config answer are merged into the store before the config is
        // mapped, so later requests can use them; blank entries are skipped, and a missing array
        // leaves the store untouched.
        json.optJSONArray("api_domains")?.let { array ->
            val hosts = buildList {
                for (index in 0 until array.length()) {
                    array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            servers.merge(hosts)
        }
        return json.toAppConfig()
    }

    fun currentSite(): String = servers.activeSite()

    fun selectServer(value: String): Boolean = servers.select(value)

    /**
     * With a null token the launch report is sent without the token header.
     */
    suspend fun reportLaunch(token: String? = null) {
        request(
            "telemetry/launch",
            method = "POST",
            body = JSONObject()
                .put("install_id", installId)
                .put("platform", "android_tv")
                .put("app_version", "1.0.8")
                .put("device_name", deviceName),
            token = token,
        )
    }

    suspend fun startPairing(): DevicePairing =
        request("auth/device/start", method = "POST", body = JSONObject().put("device_name", deviceName))
            .toDevicePairing()

    suspend fun pollPairing(deviceCode: String): PairingPoll {
        val json = request(
            "auth/device/poll",
            method = "POST",
            body = JSONObject().put("device_code", deviceCode),
            acceptedStatuses = setOf(200, 202),
        )
        // Both 200 and 202 pass request here. A status of authorization_pending gives Pending with
        // retry_after, or 5 when it is absent; any other body is parsed as an authorized session.
        return if (json.optString("status") == "authorization_pending") {
            PairingPoll.Pending(json.optInt("retry_after", 5))
        } else {
            PairingPoll.Authorized(json.toAuthSession())
        }
    }

    suspend fun captcha(): CaptchaChallenge {
        val json = request("auth/captcha")
        return CaptchaChallenge(json.optString("captcha_id"), json.optString("image_base64"))
    }

    suspend fun passwordLogin(username: String, password: String, captchaId: String, captchaCode: String): AuthSession {
        val json = request(
            "auth/password",
            method = "POST",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("captcha_id", captchaId)
                .put("captcha_code", captchaCode)
                .put("device_name", deviceName),
        )
        return json.toAuthSession()
    }

    suspend fun refresh(token: String): Pair<String, String> {
        val json = request("auth/refresh", method = "POST", token = token)
        // Missing fields come back as empty strings, because optString defaults to an empty
        // string.
        return json.optString("access_token") to json.optString("expires_at")
    }

    suspend fun logout(token: String) {
        request("auth/logout", method = "POST", token = token)
    }

    suspend fun me(token: String): Pair<TvUser, Int> {
        val json = request("me", token = token)
        // A missing user object yields a placeholder user with id 0 and status inactive; a missing
        // session_limit is reported as -1.
        val user = json.optJSONObject("user")?.toUser() ?: TvUser(0, "", "inactive", false)
        return user to json.optInt("session_limit", -1)
    }

    suspend fun sessions(token: String): List<ActiveSession> {
        val array = request("sessions", token = token).optJSONArray("sessions")
        return buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        ActiveSession(
                            id = item.optString("session_id"),
                            current = item.optBoolean("current"),
                            device = item.optString("device"),
                            ip = item.optString("ip"),
                            loginAt = item.optString("login_at"),
                        ),
                    )
                }
            }
        }
    }

    suspend fun deleteSession(token: String, sessionId: String) {
        // The session id is encoded as a path segment, so slashes and spaces in it cannot change
        // the route.
        request("sessions/${encodePath(sessionId)}", method = "DELETE", token = token)
    }

    suspend fun home(token: String): List<HomeRow> = request("home", token = token).toHomeRows()

    suspend fun tabs(token: String): List<TvTab> = request("tabs", token = token).toTabs()

    suspend fun continueWatching(token: String): List<ContentCard> {
        val array = request("progress/continue?limit=24&platform=android_tv", token = token).optJSONArray("items")
        return buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { add(it.toContentCard()) }
                }
            }
        }
    }

    suspend fun browse(
        token: String,
        key: String,
        page: Int = 1,
        filters: BrowseFilters = BrowseFilters(),
    ): BrowsePage {
        // Every filter is always sent, even when empty. Genre and year are form-encoded while
        // minImdb and sort are appended as they are. For example, key "top films" on page 2 starts
        // as browse/top%20films?page=2&per_page=20&genre=.
        val path = buildString {
            append("browse/")
            append(encodePath(key))
            append("?page=")
            append(page)
            append("&per_page=20")
            append("&genre=")
            append(URLEncoder.encode(filters.genre, "UTF-8"))
            append("&year=")
            append(URLEncoder.encode(filters.year, "UTF-8"))
            append("&min_imdb=")
            append(filters.minImdb)
            append("&sort=")
            append(filters.sort)
        }
        return request(path, token = token).toBrowsePage()
    }

    suspend fun genres(token: String): GenreCatalog {
        val json = request("genres", token = token)
        // Reads one named array of value and label objects; a missing array gives an empty list,
        // and non-object entries are skipped.
        fun rows(name: String): List<FilterOption> {
            val array = json.optJSONArray(name) ?: return emptyList()
            return buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { item ->
                        add(FilterOption(item.optString("value"), item.optString("label")))
                    }
                }
            }
        }
        return GenreCatalog(rows("film"), rows("series"))
    }

    suspend fun search(token: String, query: String, page: Int = 1): BrowsePage {
        val encoded = URLEncoder.encode(query, "UTF-8")
        // page and pages default to 1 when the answer lacks them.
        val json = request("search?q=$encoded&page=$page", token = token)
        return BrowsePage(
            key = "search",
            title = "نتایج جست‌وجوی «$query»",
            items = json.optJSONArray("items")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(it.toContentCard()) }
                }
            }.orEmpty(),
            page = json.optInt("page", 1),
            pages = json.optInt("pages", 1),
        )
    }

    suspend fun advancedSearchOptions(token: String): AdvancedSearchOptions =
        request("advanced-search/options", token = token).toAdvancedSearchOptions()

    suspend fun advancedSearch(
        token: String,
        filters: AdvancedSearchFilters,
        page: Int = 1,
    ): BrowsePage {
        val parameters = listOf(
            "q" to filters.query,
            "type" to filters.type,
            "genres" to filters.genres.joinToString(","),
            "countries" to filters.countries.joinToString(","),
            "from_year" to filters.fromYear,
            "to_year" to filters.toYear,
            "version" to filters.version,
            "min_imdb" to filters.minImdb,
            "status" to filters.status,
            "sort" to filters.sort,
            "page" to page.toString(),
            "per_page" to "20",
        )
        // Blank parameters are dropped, and names and values are form-encoded, so a space becomes
        // a plus sign. For example, query "dark knight" with only type "film" set gives
        // q=dark+knight&type=film&page=1&per_page=20.
        val query = parameters
            .filter { it.second.isNotBlank() }
            .joinToString("&") { (name, value) ->
                "${advancedSearchEnc(name)}=${advancedSearchEnc(value)}"
            }
        val json = request("advanced-search?$query", token = token)
        return BrowsePage(
            key = "advanced-search",
            title = json.optString("title", "نتایج جست‌وجوی پیشرفته"),
            items = json.optJSONArray("items")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.let { add(it.toContentCard()) }
                    }
                }
            }.orEmpty(),
            page = json.optInt("page", 1),
            pages = json.optInt("pages", 1),
        )
    }

    private fun advancedSearchEnc(value: String): String = URLEncoder.encode(value, "UTF-8")

    suspend fun details(token: String, postId: Long): ContentDetail = request("content/$postId", token = token).toContentDetail()

    suspend fun comments(token: String, postId: Long, page: Int = 1): CommentsPage {
        // A page below 1 is raised to 1 before the request is built.
        val json = request("content/$postId/comments?page=${page.coerceAtLeast(1)}&per_page=20", token = token)
        val items = buildList {
            val array = json.optJSONArray("items")
            if (array != null) {
                for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(it.toCommentItem()) }
            }
        }
        // total falls back to the number of items parsed, and comments_open falls back to true.
        return CommentsPage(
            items,
            json.optInt("page", 1),
            json.optInt("pages", 1),
            json.optInt("total", items.size),
            json.optBoolean("comments_open", true),
        )
    }

    suspend fun submitComment(token: String, postId: Long, content: String, parent: Long = 0): CommentSubmitResult {
        val json = request(
            "content/$postId/comments",
            method = "POST",
            token = token,
            body = JSONObject().put("content", content).put("parent", parent),
        )
        // Without a status or message in the answer, status "pending" and a fixed message are
        // used; item is null when the answer has no item object.
        return CommentSubmitResult(
            status = json.optString("status", "pending"),
            message = json.optString("message", "دیدگاه شما ارسال شد."),
            item = json.optJSONObject("item")?.toCommentItem(),
        )
    }

    private fun JSONObject.toCommentItem(): CommentItem {
        return CommentItem(
            id = optLong("id"),
            parent = optLong("parent"),
            author = optString("author"),
            avatar = optString("avatar"),
            date = optString("date"),
            content = optString("content"),
            mine = optBoolean("mine"),
        )
    }

    suspend fun setWatchlist(token: String, postId: Long, add: Boolean) {
        // The same path is used for both actions; only the method changes, POST to add and DELETE
        // to remove.
        request("panel/watchlist/$postId", method = if (add) "POST" else "DELETE", token = token)
    }

    /** The site's panel paths, answered as plain JSON. */
    suspend fun panel(token: String, path: String, method: String, body: JSONObject?): JSONObject =
        request(path, method = method, body = body, token = token)

    suspend fun progress(token: String, postId: Long): List<WatchProgress> =
        request("progress?post_id=$postId&platform=android_tv", token = token).toProgressItems()

    suspend fun deleteProgress(token: String, postId: Long) {
        request("progress?post_id=$postId&platform=android_tv", method = "DELETE", token = token)
    }

    suspend fun saveProgress(
        token: String,
        selection: PlaybackSelection,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        resetProgress: Boolean,
    ) {
        // Negative position or duration values are clamped to 0 before they are sent.
        request(
            "progress",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("post_id", selection.postId)
                .put("platform", "android_tv")
                .put("item_type", selection.itemType)
                .put("season_no", selection.seasonNo)
                .put("episode_no", selection.episodeNo)
                .put("episode_key", selection.episodeKey)
                .put("version_no", selection.versionNo)
                .put("completed", completed)
                .put("reset_progress", resetProgress)
                .put("position_ms", positionMs.coerceAtLeast(0))
                .put("duration_ms", durationMs.coerceAtLeast(0)),
        )
    }

    private suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        acceptedStatuses: Set<Int> = setOf(200, 201),
    ): JSONObject = withContext(Dispatchers.IO) {
        // The candidate list is read once here; its first entry acts as the primary for GET calls.
        val candidates = servers.candidates()
        // Only a GET with more than one candidate takes the racing path. POST, DELETE and
        // single-server calls go through the sequential loop below, which is the only path that
        // sends a body.
        if (method == "GET" && candidates.size > 1) {
            val isConfigRequest = path.substringBefore('?') == "config"
            if (isConfigRequest) {
                // config skips the primary-first attempt and races all candidates immediately.
                return@withContext requestFastRead(candidates, path, token, acceptedStatuses)
            }
            val primary = candidates.first()
            try {
                val json = requestAt(primary, path, method, null, token, acceptedStatuses)
                servers.markHealthy(primary)
                return@withContext json
            } catch (error: ApiException) {
                // A 5xx status, a 404, or a 401 or 403 sent with a token leads to fallback; any
                // other error status is rethrown. A 503 quarantines the primary for 600000 ms, and
                // a 401 with a token for 60000 ms.
                val readable = error.statusCode >= 500 || error.statusCode == 404 ||
                    (token != null && error.statusCode in setOf(401, 403))
                if (!readable) throw error
                servers.markUnhealthy(
                    primary,
                    quarantineMs = if (error.statusCode >= 500 || error.statusCode == 404) {
                        10 * 60 * 1000L
                    } else {
                        60 * 1000L
                    },
                )
                if (candidates.size == 1) throw error
            } catch (error: IOException) {
                // A network failure marks the primary unhealthy with the store's default
                // quarantine.
                servers.markUnhealthy(primary)
                if (candidates.size == 1) throw IOException("ارتباط با سرور انجام نشد.", error)
            }
            // The list is read again after the primary was marked, and the primary is excluded; if
            // nothing remains, requestFastRead throws.
            val fallbackCandidates = servers.candidates().filterNot { it == primary }
            return@withContext requestFastRead(fallbackCandidates, path, token, acceptedStatuses)
        }
        // In the sequential loop no server is marked unhealthy on failure; only a success updates
        // the store.
        var lastError: Throwable? = null
        for (base in candidates) {
            try {
                val json = requestAt(base, path, method, body, token, acceptedStatuses)
                servers.markHealthy(base)
                return@withContext json
            } catch (error: ApiException) {
                val sessionProbeFailure = token != null && error.statusCode in setOf(401, 403, 404)
                // Any status outside 400..499 moves on to the next server, including 2xx codes
                // that are not in acceptedStatuses. So do 404, and 401 or 403 sent with a token;
                // every other 4xx is thrown at once.
                val retryable = error.statusCode !in 400..499 || sessionProbeFailure || error.statusCode == 404
                if (!retryable) throw error
                lastError = error
            } catch (error: IOException) {
                lastError = error
            }
        }
        // The fixed message is used only when there was no candidate to try.
        throw lastError ?: IOException("هیچ‌کدام از دامنه‌های سرور در دسترس نیست.")
    }

    /**
     * Submits a staggered request to every candidate and returns the first successful response;
     * the pool is shut down afterwards to interrupt the slower requests.
     */
    private fun requestFastRead(
        candidates: List<String>,
        path: String,
        token: String?,
        acceptedStatuses: Set<Int>,
    ): JSONObject {
        // An empty list fails before any thread pool is created.
        if (candidates.isEmpty()) throw IOException("هیچ‌کدام از دامنه‌های سرور در دسترس نیست.")
        // The pool has at most six threads, so with more than six candidates the later tasks also
        // wait for a free thread on top of their delay.
        val pool = Executors.newFixedThreadPool(candidates.size.coerceIn(1, 6))
        val completions = ExecutorCompletionService<ServerAttempt>(pool)
        var lastError: Throwable? = null
        try {
            candidates.forEachIndexed { index, base ->
                completions.submit(
                    Callable {
                        // Each candidate waits its index times 150 ms before starting, so the
                        // third candidate (index 2) starts after 300 ms, giving earlier servers a
                        // head start.
                        if (index > 0) Thread.sleep(index * 150L)
                        try {
                            ServerAttempt(
                                base,
                                requestAt(base, path, "GET", null, token, acceptedStatuses),
                                null,
                            )
                        } catch (error: Throwable) {
                            // Failures are wrapped in ServerAttempt so get only throws for
                            // interruption or for errors raised outside the request.
                            ServerAttempt(base, null, error)
                        }
                    },
                )
            }
            // Exactly one result per candidate is taken in completion order; the first response
            // returns at once, and the remaining tasks are stopped by the finally block.
            repeat(candidates.size) {
                val attempt = try {
                    completions.take().get()
                } catch (error: Exception) {
                    lastError = error
                    return@repeat
                }
                val response = attempt.response
                if (response != null) {
                    servers.markHealthy(attempt.base)
                    return response
                }
                val error = attempt.failure ?: IOException("پاسخ نامعتبر سرور")
                // An ApiException below 500, other than 404, gets a 60 s quarantine; network
                // errors, 5xx and 404 get 10 minutes. Here any such 4xx counts, while request uses
                // the short quarantine only for 401 and 403 with a token.
                val terminal = error is ApiException && error.statusCode !in setOf(404) &&
                    error.statusCode < 500
                servers.markUnhealthy(attempt.base, quarantineMs = if (terminal) 60_000L else 10 * 60_000L)
                lastError = error
            }
        } finally {
            // shutdownNow interrupts tasks still sleeping or connecting, so losing requests do not
            // run to completion.
            pool.shutdownNow()
        }
        // ApiException and IOException are rethrown as they are; anything else, such as an
        // ExecutionException, is wrapped in an IOException.
        throw when (lastError) {
            is ApiException, is IOException -> lastError as Throwable
            else -> IOException("هیچ‌کدام از دامنه‌های سرور در دسترس نیست.", lastError)
        }
    }

    private fun requestAt(
        base: String,
        path: String,
        method: String,
        body: JSONObject?,
        token: String?,
        acceptedStatuses: Set<Int>,
    ): JSONObject {
        // base and path are joined without adding a separator, so the path is appended verbatim to
        // whatever base ends with.
        val url = URI.create("$base$path").toURL()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 25_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ValvoNixTV/1.0.8 (Android TV; $deviceName)")
            // The token, when present, travels only in this custom header.
            if (token != null) setRequestProperty("X-EF-TV-Token", token)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { output ->
                    BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8)).use {
                        it.write(body.toString())
                    }
                }
            }
            val status = connection.responseCode
            // Non-2xx responses are read from the error stream, which can be null, and then
            // response stays null.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }
            // An empty or unparsable body leaves json null instead of throwing.
            val json = runCatching { JSONObject(response.orEmpty()) }.getOrNull()
            // The status is checked before the body. A rejected status always throws ApiException,
            // so a 500 with an HTML body gives code "http_500" and the fixed message. An accepted
            // status with an invalid body throws IOException instead.
            if (status !in acceptedStatuses) {
                throw ApiException(
                    statusCode = status,
                    apiCode = json?.optString("code", "http_$status") ?: "http_$status",
                    message = json?.optString("message", "ارتباط با سرور انجام نشد.") ?: "ارتباط با سرور انجام نشد.",
                )
            }
            return json ?: throw IOException("پاسخ سرور معتبر نیست.")
        } finally {
            // The connection is disconnected on every path, including after exceptions.
            connection.disconnect()
        }
    }

    /**
     * URLEncoder turns spaces into plus signs, which are meant for query strings, so they are
     * replaced with %20 for path use. For example, "a b/c" becomes "a%20b%2Fc".
     */
    private fun encodePath(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * In requestFastRead each attempt sets either response or failure, never both.
     */
    private data class ServerAttempt(
        val base: String,
        val response: JSONObject?,
        val failure: Throwable?,
    )
}
