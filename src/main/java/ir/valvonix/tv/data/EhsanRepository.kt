/*
 * Wraps an API client and a session store so callers reach server endpoints without handling
 * tokens themselves. Most calls take the token from the current session through requireSession, so
 * sign-in through pollPairing or login must come first, or those calls throw before any request is
 * made. Sign-in, session validation and progress saves write back into the store, and the exposed
 * session flow reflects those writes. loadLanding fans out concurrent requests and fills gaps in
 * the home rows with category listings.
 */
package ir.valvonix.tv.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class EhsanRepository internal constructor(
    internal val api: ApiClient,
    private val sessions: SessionStore,
) {
    /**
     * This is the store's own flow, so observers see every save and clear made by the methods
     * below.
     */
    val session: StateFlow<AuthSession?> = sessions.session

    suspend fun config(): AppConfig = api.config()

    fun currentSite(): String = api.currentSite()
    fun selectServer(value: String): Boolean = api.selectServer(value)
    suspend fun reportLaunch() {
        // The token may be null here, so the launch report is still sent when nobody is signed in.
        api.reportLaunch(sessions.session.value?.token)
    }

    suspend fun startPairing(): DevicePairing = api.startPairing()

    /**
     * Only an Authorized result changes local state: the username is remembered and the session
     * saved. Every other result is returned unchanged.
     */
    suspend fun pollPairing(deviceCode: String): PairingPoll = when (val result = api.pollPairing(deviceCode)) {
        is PairingPoll.Authorized -> {
            sessions.rememberUsername(result.session.user.username)
            sessions.save(result.session)
            result
        }
        else -> result
    }

    suspend fun captcha(): CaptchaChallenge = api.captcha()

    suspend fun login(
        username: String,
        password: String,
        captchaId: String,
        captchaCode: String,
        rememberMe: Boolean,
    ): AuthSession {
        // Only the username is trimmed; the password is sent exactly as typed.
        val typedUsername = username.trim()
        val created = api.passwordLogin(typedUsername, password, captchaId, captchaCode)

        // Fall back to the typed username when the server returns a blank one.
        sessions.rememberUsername(created.user.username.ifBlank { typedUsername })
        // rememberMe only decides the persistSession argument, and the username above is
        // remembered either way.
        sessions.save(created, persistSession = rememberMe)
        return created
    }

    fun recentUsernames(): List<String> = sessions.recentUsernames()

    /**
     * Throws the signed-out ApiException before any network call when no session exists.
     */
    suspend fun validateSession(): TvUser {
        val current = requireSession()
        // The stored token is kept, and only the user and session limit are replaced.
        val (user, sessionLimit) = api.me(current.token)
        sessions.save(
            current.copy(
                user = user,
                sessionLimit = sessionLimit,
            ),
        )
        return user
    }

    suspend fun logout() {
        // If there is no session, no server call is made, but the store is still cleared.
        try {
            sessions.session.value?.let { api.logout(it.token) }
        } finally {
            // Runs even when the server logout throws, so local sign-out always happens; the
            // exception still propagates afterwards.
            sessions.clear()
        }
    }

    fun clearLocalSession() = sessions.clear()

    suspend fun sessions(): List<ActiveSession> = api.sessions(requireSession().token)

    suspend fun deleteSession(sessionId: String) {
        api.deleteSession(requireSession().token, sessionId)
    }

    /**
     * Although this runs in a supervisorScope, awaiting a failed or timed-out home, tabs or
     * watching request rethrows, so the whole call fails. Only the per-tab fallback requests are
     * allowed to fail quietly.
     */
    suspend fun loadLanding(): Triple<List<HomeRow>, List<TvTab>, List<ContentCard>> = supervisorScope {
        val token = requireSession().token

        // Fetch all three lanes concurrently, each bounded by a timeout, and
        // build a fallback row from the category listing for every tab that
        // has no non-empty home row. Tabs whose fallback fails are omitted.
        val homeDeferred = async { withTimeout(35_000L) { api.home(token) } }
        val tabsDeferred = async { withTimeout(20_000L) { api.tabs(token) } }
        val watchingDeferred = async { withTimeout(20_000L) { api.continueWatching(token) } }

        val home = homeDeferred.await()
        // Keeps the first tab for each key, so a duplicated key cannot produce two fallback rows.
        val tabs = tabsDeferred.await().distinctBy { it.key }

        // The server's list is combined with the cards remembered locally by saveProgress.
        val watching = sessions.mergeContinueWatching(watchingDeferred.await())

        // Rows with no items are dropped, and their tabs then count as missing. Example: rows
        // movies with 5 items and series with 0, plus tabs movies, series and kids, give fallbacks
        // for series and kids.
        val knownHomeRows = home.filter { it.items.isNotEmpty() }
        val missingTabs = tabs.filter { tab ->
            knownHomeRows.none { row -> row.key == tab.key }
        }
        val fallbackRows = missingTabs.map { tab ->
            async {
                withTimeoutOrNull(20_000L) {
                    // runCatching turns a request error into null, and withTimeoutOrNull does the
                    // same for a timeout, so one bad tab only drops its own row.
                    runCatching { api.browse(token, tab.key, 1) }.getOrNull()
                        ?.takeIf { fallback -> fallback.items.isNotEmpty() }
                        ?.let { fallback ->
                            HomeRow(tab.key, tab.title.ifBlank { fallback.title }, "category_public_fallback", fallback.items)
                        }
                }
            }
        }.awaitAll().filterNotNull()

        // Server rows come first in their own order, followed by fallback rows in tab order.
        Triple(knownHomeRows + fallbackRows, tabs, watching)
    }
    suspend fun browse(key: String, page: Int = 1, filters: BrowseFilters = BrowseFilters()): BrowsePage =
        api.browse(requireSession().token, key, page, filters)

    suspend fun genres(): GenreCatalog = api.genres(requireSession().token)

    suspend fun search(query: String, page: Int = 1): BrowsePage =
        api.search(requireSession().token, query, page)

    suspend fun advancedSearchOptions(): AdvancedSearchOptions = api.advancedSearchOptions(requireSession().token)

    suspend fun advancedSearch(filters: AdvancedSearchFilters, page: Int = 1): BrowsePage =
        api.advancedSearch(requireSession().token, filters, page)

    suspend fun details(postId: Long): ContentDetail = api.details(requireSession().token, postId)

    suspend fun comments(postId: Long, page: Int = 1): CommentsPage =
        api.comments(requireSession().token, postId, page)

    suspend fun submitComment(postId: Long, content: String): CommentSubmitResult =
        api.submitComment(requireSession().token, postId, content)

    suspend fun setWatchlist(postId: Long, add: Boolean) {
        api.setWatchlist(requireSession().token, postId, add)
    }

    suspend fun panel(path: String, method: String, body: JSONObject?): JSONObject =
        api.panel(requireSession().token, path, method, body)

    suspend fun progress(postId: Long): List<WatchProgress> = api.progress(requireSession().token, postId)

    suspend fun saveProgress(
        selection: PlaybackSelection,
        positionMs: Long,
        durationMs: Long,
        completed: Boolean,
        resetProgress: Boolean,
    ) {
        val token = requireSession().token
        // The local card is updated only after the server save returns without throwing.
        api.saveProgress(token, selection, positionMs, durationMs, completed, resetProgress)

        // Update the locally remembered continue-watching card with the saved position.
        if (durationMs > 0L) {
            // Example: 4,500,000 of 6,000,000 ms gives 75%. A position of 7,000,000 is clamped to
            // 6,000,000 and gives 100%.
            val percent = ((positionMs.coerceIn(0L, durationMs).toDouble() / durationMs.toDouble()) * 100.0)
                .toFloat()
                .coerceIn(0f, 100f)
            // The card counts as completed when the caller says so or percent reaches 95. For
            // example, 5,700,000 of 6,000,000 ms is exactly 95% and counts as completed.
            sessions.rememberContinueCard(
                selection.detail.card.copy(
                    progress = WatchProgress(
                        postId = selection.postId,
                        itemType = selection.itemType,
                        seasonNo = selection.seasonNo,
                        episodeNo = selection.episodeNo,
                        versionNo = selection.versionNo,
                        positionMs = positionMs.coerceIn(0L, durationMs),
                        durationMs = durationMs,
                        percent = percent,
                        completed = completed || percent >= 95f,
                        episodeKey = selection.episodeKey,
                    ),
                ),
            )
        }
    }

    suspend fun deleteProgress(postId: Long) {
        val token = requireSession().token
        api.deleteProgress(token, postId)
        // The local card is forgotten only if the server deletion succeeds.
        sessions.forgetContinueCard(postId)
    }

    /**
     * Offline use is allowed only for a signed-in user who can play and whose
     * last entitlement check lies within [refreshHours] (at least one hour).
     */
    fun canUseOffline(refreshHours: Int): Boolean {
        if (sessions.session.value == null) return false
        if (!sessions.session.value!!.user.canPlay) return false
        // Example: refreshHours of 0 or less becomes 1 hour, which is 3,600,000 ms. A value of 24
        // gives 86,400,000 ms.
        val maximumAgeMs = refreshHours.coerceAtLeast(1) * 60L * 60L * 1_000L
        return System.currentTimeMillis() - sessions.lastEntitlementCheckMs <= maximumAgeMs
    }


    /**
     * This is the single guard used by every token-based call here: it throws a 401 ApiException
     * with code signed_out when the store holds no session.
     */
    private fun requireSession(): AuthSession =
        sessions.session.value
            ?: throw ApiException(401, "signed_out", "ابتدا وارد حساب شوید.")
}
