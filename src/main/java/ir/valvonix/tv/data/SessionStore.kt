/*
 * Keeps the signed-in session, a short list of recent usernames and each user's continue-watching
 * cards in one preferences file, encrypted when the encrypted store can be built. The session is
 * exposed as a StateFlow seeded from storage at construction; save and clear change both the
 * stored JSON and the flow. Continue-watching lists are keyed by the current session's user id, so
 * those methods store nothing when no session is loaded. Writes go through apply, so the flow
 * changes at once while the disk write happens in the background.
 */
package ir.valvonix.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
    // Falls back to plain preferences when encrypted storage cannot be created.
    private val preferences: SharedPreferences =
        runCatching {
            EncryptedSharedPreferences.create(
                context,
                "valvonix_secure_session",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrElse {
            context.getSharedPreferences("valvonix_session_compat", Context.MODE_PRIVATE)
        }

    /**
     * readSession reads preferences during construction, so this property must stay below
     * preferences; Kotlin runs property initializers in textual order.
     */
    private val mutableSession = MutableStateFlow(readSession())
    val session: StateFlow<AuthSession?> = mutableSession

    /**
     * Returns 0 when no check was ever stamped; save stamps it and clear removes it.
     */
    val lastEntitlementCheckMs: Long
        get() = preferences.getLong(KEY_ENTITLEMENT_CHECK, 0L)

    init {
        // Runs after mutableSession is set, putting a restored user's name back at the front of
        // the recent list on every construction.
        mutableSession.value?.user?.username?.let(::rememberUsername)
    }

    /**
     * With persistSession false, the session lives only in the flow and any stored copy is
     * deleted, so the next construction starts signed out. With entitlementVerified false, the
     * earlier timestamp is kept.
     */
    fun save(session: AuthSession, entitlementVerified: Boolean = true, persistSession: Boolean = true) {
        val user = session.user
        val json = JSONObject()
            .put("access_token", session.token)
            .put("expires_at", session.expiresAt)
            .put("session_limit", session.sessionLimit)
            .put("login_method", session.loginMethod)
            .put(
                "user",
                JSONObject()
                    .put("id", user.id)
                    .put("display_name", user.displayName)
                    .put("username", user.username)
                    .put("membership", user.membership)
                    .put("can_play", user.canPlay)
                    .put("subscription_remaining_days", user.subscriptionRemainingDays)
                    .put("subscription_expires_at", user.subscriptionExpiresAt)
                    .put("session_count", user.sessionCount),
            )
        // Session and timestamp changes go into one edit, so they are committed together.
        preferences.edit().apply {
            if (persistSession) putString(KEY_SESSION, json.toString()) else remove(KEY_SESSION)
            if (entitlementVerified) putLong(KEY_ENTITLEMENT_CHECK, System.currentTimeMillis())
        }.apply()
        mutableSession.value = session
    }

    /**
     * Recent usernames and the per-user continue-watching lists survive a clear.
     */
    fun clear() {
        preferences.edit().remove(KEY_SESSION).remove(KEY_ENTITLEMENT_CHECK).apply()
        mutableSession.value = null
    }

    /**
     * Newest first, with case-insensitive dedupe and a cap of five. Example: stored ["bob",
     * "Ann"], rememberUsername(" ann ") gives ["ann", "bob"].
     */
    fun rememberUsername(username: String) {
        val normalized = username.trim()
        if (normalized.isBlank()) return
        val values = recentUsernames()
            .filterNot { it.equals(normalized, ignoreCase = true) }
            .let { listOf(normalized) + it }
            .take(MAX_RECENT_USERS)
        preferences.edit().putString(KEY_RECENT_USERNAMES, JSONArray(values).toString()).apply()
    }

    /**
     * Malformed JSON gives an empty list. Blank entries are dropped, and distinct removes only
     * exact-case duplicates.
     */
    fun recentUsernames(): List<String> =
        preferences.getString(KEY_RECENT_USERNAMES, null)
            ?.let { raw ->
                runCatching {
                    buildList {
                        val array = JSONArray(raw)
                        for (index in 0 until array.length()) {
                            array.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }.distinct().take(MAX_RECENT_USERS)
                }.getOrDefault(emptyList())
            }
            .orEmpty()

    /**
     * Without a session, returns the remote cards deduped by id (first one wins), capped at 24,
     * and stores nothing.
     */
    fun mergeContinueWatching(remote: List<ContentCard>): List<ContentCard> {
        val userId = mutableSession.value?.user?.id ?: return remote.distinctBy { it.id }.take(MAX_CONTINUE_ITEMS)
        val merged = authoritativeContinueWatching(remote, limit = MAX_CONTINUE_ITEMS)
        writeContinueWatching(userId, merged)
        return merged
    }

    /**
     * A completed card is removed. Any other card moves to the front and replaces an older entry
     * with the same id. Example: stored [A, B, C] and an unfinished B gives [B, A, C].
     */
    fun rememberContinueCard(card: ContentCard) {
        val userId = mutableSession.value?.user?.id ?: return
        val completed = card.progress?.completed == true
        val next = if (completed) {
            readContinueWatching(userId).filterNot { it.id == card.id }
        } else {
            (listOf(card) + readContinueWatching(userId).filterNot { it.id == card.id })
        }.take(MAX_CONTINUE_ITEMS)
        writeContinueWatching(userId, next)
    }

    /**
     * The list can only shrink here, so no cap is applied; without a session nothing happens.
     */
    fun forgetContinueCard(postId: Long) {
        val userId = mutableSession.value?.user?.id ?: return
        writeContinueWatching(
            userId,
            readContinueWatching(userId).filterNot { it.id == postId },
        )
    }

    /**
     * One key per user id keeps each user's list separate on a shared device.
     */
    private fun continueKey(userId: Long) = "continue_android_tv_$userId"

    /**
     * A corrupt entry reads as empty, and cards whose parsed id is not positive are skipped.
     */
    private fun readContinueWatching(userId: Long): List<ContentCard> =
        preferences.getString(continueKey(userId), null)?.let { raw ->
            runCatching {
                val array = JSONArray(raw)
                buildList {
                    for (index in 0 until array.length()) {
                        array.optJSONObject(index)?.toContentCard()
                            ?.takeIf { it.id > 0 }
                            ?.let(::add)
                    }
                }
            }.getOrDefault(emptyList())
        }.orEmpty()

    /**
     * Overwrites the user's whole list. The progress object is written only when the card has
     * progress.
     */
    private fun writeContinueWatching(userId: Long, items: List<ContentCard>) {
        val array = JSONArray()
        items.forEach { card ->
            array.put(
                JSONObject()
                    .put("id", card.id)
                    .put("title", card.title)
                    .put("type", card.type)
                    .put("poster", card.poster)
                    .put("backdrop", card.backdrop)
                    .put("excerpt", card.excerpt)
                    .put("year", card.year)
                    .put("imdb", card.imdb)
                    .put("genres", JSONArray(card.genres))
                    .put("is_private", card.isPrivate)
                    .put("can_play", card.canPlay)
                    .put("dubbed", card.dubbed)
                    .put("subtitled", card.subtitled)
                    .put("update_text", card.updateText)
                    .also { json ->
                        card.progress?.let { progress ->
                            json.put(
                                "progress",
                                JSONObject()
                                    .put("post_id", progress.postId)
                                    .put("item_type", progress.itemType)
                                    .put("season_no", progress.seasonNo)
                                    .put("episode_no", progress.episodeNo)
                                    .put("version_no", progress.versionNo)
                                    .put("position_ms", progress.positionMs)
                                    .put("duration_ms", progress.durationMs)
                                    .put("percent", progress.percent)
                                    .put("completed", progress.completed)
                                    .put("episode_key", progress.episodeKey),
                            )
                        }
                    },
            )
        }
        preferences.edit().putString(continueKey(userId), array.toString()).apply()
    }

    /**
     * Gives null when the entry is missing or unparseable, or has a blank token or a non-positive
     * user id, so the flow starts signed out.
     */
    private fun readSession(): AuthSession? {
        val raw = preferences.getString(KEY_SESSION, null) ?: return null
        return runCatching {
            JSONObject(raw).toAuthSession()
        }.getOrNull()?.takeIf { it.token.isNotBlank() && it.user.id > 0 }
    }

    private companion object {
        const val KEY_SESSION = "session"
        const val KEY_ENTITLEMENT_CHECK = "entitlement_check_ms"
        const val KEY_RECENT_USERNAMES = "recent_usernames"
        const val MAX_RECENT_USERS = 5
        const val MAX_CONTINUE_ITEMS = 24
    }
}
