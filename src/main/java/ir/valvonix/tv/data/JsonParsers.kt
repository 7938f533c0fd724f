/*
 * Turns JSONObject responses into the app's data classes through org.json's opt accessors, so a
 * missing or wrong-typed key gives a default instead of throwing. Two private helpers walk arrays:
 * objects maps each object element through a reader, and strings collects the non-blank strings.
 * The nested readers for card, progress, variant, quality and episode are built on these helpers,
 * so one detail response is read as card, playback tree and meta in a single pass. The readers
 * keep no state and can be called in any order.
 */
package ir.valvonix.tv.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Readers of the server's JSON. They read back exactly the keys SessionStore writes; an absent
 * key gives the field's empty value.
 */
private fun <T> JSONArray?.objects(read: (JSONObject) -> T): List<T> = buildList {
    // Elements that are not JSON objects, JSON null included, make optJSONObject return null and
    // are skipped, so the list can be shorter than the array; a null array gives an empty list.
    // Example: [{…}, 3, {…}] yields two items.
    if (this@objects != null) for (index in 0 until length()) optJSONObject(index)?.let { add(read(it)) }
}

/**
 * Each element goes through optString, so a number such as 2024 becomes "2024", and blank results
 * are dropped: ["Drama", "", " "] gives ["Drama"].
 */
private fun JSONArray?.strings(): List<String> = buildList {
    if (this@strings != null) for (index in 0 until length()) optString(index).takeIf { it.isNotBlank() }?.let(::add)
}

/**
 * isNull is true both for a missing key and for an explicit JSON null, and either one gives Kotlin
 * null. Only a present, non-null value goes through optString, so null stays apart from an empty
 * string for subtitle_type and locked_reason.
 */
private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else optString(name)

private fun JSONObject.toFilterOption() = FilterOption(optString("value"), optString("label"))

/**
 * Not every default is empty: offline_entitlement_refresh_hours falls back to 168, while
 * home_limit falls back to 0 and the flag to false.
 */
internal fun JSONObject.toAppConfig() = AppConfig(
    apiVersion = optString("api_version"),
    pairingUrl = optString("pairing_url"),
    homeLimit = optInt("home_limit"),
    offlineDownloadsEnabled = optBoolean("offline_downloads_enabled"),
    offlineEntitlementRefreshHours = optInt("offline_entitlement_refresh_hours", 168),
    apiDomains = optJSONArray("api_domains").strings(),
    addressFinderUrl = optString("address_finder_url"),
)

/**
 * A missing polling_interval_seconds gives 5 rather than 0; expires_in_seconds falls back to 0.
 */
internal fun JSONObject.toDevicePairing() = DevicePairing(
    deviceCode = optString("device_code"),
    userCode = optString("user_code"),
    verificationUrl = optString("verification_url"),
    verificationUrlComplete = optString("verification_url_complete"),
    expiresInSeconds = optInt("expires_in_seconds"),
    pollingIntervalSeconds = optInt("polling_interval_seconds", 5),
)

/**
 * subscription_remaining_days falls back to -1, not 0, so a missing value differs from zero days
 * left; ProfilePage leaves out the remaining-days text while the count is negative.
 */
internal fun JSONObject.toUser() = TvUser(
    id = optLong("id"),
    displayName = optString("display_name"),
    membership = optString("membership"),
    canPlay = optBoolean("can_play"),
    username = optString("username"),
    subscriptionRemainingDays = optInt("subscription_remaining_days", -1),
    subscriptionExpiresAt = optString("subscription_expires_at"),
    sessionCount = optInt("session_count"),
)

/**
 * A missing user object yields a placeholder TvUser with id 0, membership "inactive" and play
 * disabled, so a session is built even from a partial response. session_limit falls back to -1 and
 * login_method to "device"; ProfilePage lists active sessions only when the method reads
 * "password".
 */
internal fun JSONObject.toAuthSession() = AuthSession(
    token = optString("access_token"),
    expiresAt = optString("expires_at"),
    user = optJSONObject("user")?.toUser() ?: TvUser(0, "", "inactive", false),
    sessionLimit = optInt("session_limit", -1),
    loginMethod = optString("login_method", "device"),
)

internal fun JSONObject.toProgress() = WatchProgress(
    postId = optLong("post_id"),
    itemType = optString("item_type"),
    seasonNo = optInt("season_no"),
    episodeNo = optInt("episode_no"),
    versionNo = optInt("version_no"),
    positionMs = optLong("position_ms"),
    durationMs = optLong("duration_ms"),
    percent = optDouble("percent", 0.0).toFloat(),
    completed = optBoolean("completed"),
    episodeKey = optString("episode_key"),
)

/**
 * progress stays null when the card carries no progress object, so an unwatched card differs from
 * one saved at position 0.
 */
internal fun JSONObject.toContentCard() = ContentCard(
    id = optLong("id"),
    title = optString("title"),
    type = optString("type"),
    poster = optString("poster"),
    backdrop = optString("backdrop"),
    excerpt = optString("excerpt"),
    year = optString("year"),
    imdb = optString("imdb"),
    genres = optJSONArray("genres").strings(),
    isPrivate = optBoolean("is_private"),
    canPlay = optBoolean("can_play"),
    dubbed = optBoolean("dubbed"),
    subtitled = optBoolean("subtitled"),
    updateText = optString("update_text"),
    progress = optJSONObject("progress")?.toProgress(),
)

internal fun JSONObject.toHomeRows(): List<HomeRow> = optJSONArray("rows").objects {
    HomeRow(it.optString("key"), it.optString("title"), it.optString("source"), it.optJSONArray("items").objects { card -> card.toContentCard() })
}

internal fun JSONObject.toTabs(): List<TvTab> = optJSONArray("tabs").objects {
    TvTab(it.optString("key"), it.optString("title"), it.optLong("term_id"), it.optString("slug"), it.optString("background"))
}

/**
 * page and pages both fall back to 1, so a response with no paging info reads as a single page.
 */
internal fun JSONObject.toBrowsePage() = BrowsePage(
    key = optString("key"),
    title = optString("title"),
    items = optJSONArray("items").objects { it.toContentCard() },
    page = optInt("page", 1),
    pages = optInt("pages", 1),
    genres = optJSONArray("genres").objects { it.toFilterOption() },
    years = optJSONArray("years").objects { it.toFilterOption() },
)

internal fun JSONObject.toAdvancedSearchOptions() = AdvancedSearchOptions(
    genres = optJSONArray("genres").objects { it.toFilterOption() },
    countries = optJSONArray("countries").objects { it.toFilterOption() },
    years = optJSONArray("years").objects { it.toFilterOption() },
)

internal fun JSONObject.toProgressItems(): List<WatchProgress> = optJSONArray("items").objects { it.toProgress() }

private fun JSONObject.toQuality() = MediaQuality(
    label = optString("label"),
    quality = optString("quality"),
    note = optString("note"),
    url = optString("url"),
    mimeType = optString("mime_type"),
    fileExtension = optString("file_extension"),
    downloadable = optBoolean("downloadable"),
)

/**
 * available falls back to true, so a variant without that key is listed, because DetailPage
 * filters on it; downloadable falls back to false.
 */
private fun JSONObject.toVariant() = MediaVariant(
    number = optInt("number"),
    key = optString("key"),
    title = optString("title"),
    kind = optString("kind"),
    labels = optJSONArray("labels").strings(),
    badges = optJSONArray("badges").strings(),
    inferred = optBoolean("inferred"),
    audioLanguage = optString("audio_language"),
    subtitleMode = optString("subtitle_mode"),
    subtitleUrl = optString("subtitle_url"),
    castSubtitleUrl = optString("cast_subtitle_url"),
    subtitleType = nullableString("subtitle_type"),
    qualities = optJSONArray("qualities").objects { it.toQuality() },
    available = optBoolean("available", true),
    downloadable = optBoolean("downloadable"),
)

private fun JSONObject.toEpisode() = Episode(
    number = optInt("number"),
    title = optString("title"),
    description = optString("description"),
    variants = optJSONArray("variants").objects { it.toVariant() },
    requiresVariantChoice = optBoolean("requires_variant_choice"),
    key = optString("key"),
    order = optInt("order"),
)

internal fun JSONObject.toContentDetail(): ContentDetail {
    // With no meta object an empty one is used, so every meta field takes its empty value.
    // playback, by contrast, stays null, and DetailPage treats that as not playable.
    val meta = optJSONObject("meta") ?: JSONObject()
    // The card fields are read from the same top-level object as the detail fields, not from a
    // nested key.
    return ContentDetail(
        card = toContentCard(),
        description = optString("description"),
        contentUrl = optString("content_url"),
        canPlay = optBoolean("can_play"),
        lockedReason = nullableString("locked_reason"),
        playback = optJSONObject("playback")?.let { playback ->
            PlaybackPayload(
                type = playback.optString("type"),
                offlineDownloads = playback.optBoolean("offline_downloads"),
                filmVersions = playback.optJSONArray("film_versions").objects { it.toVariant() },
                seasons = playback.optJSONArray("seasons").objects { season ->
                    Season(season.optInt("number"), season.optString("title"), season.optJSONArray("episodes").objects { it.toEpisode() })
                },
            )
        },
        inWatchlist = optBoolean("in_watchlist"),
        meta = ContentMeta(
            status = meta.optString("status"),
            ageRating = meta.optString("age_rating"),
            genres = meta.optJSONArray("genres").strings(),
            countries = meta.optJSONArray("countries").strings(),
            duration = meta.optString("duration"),
            language = meta.optString("language"),
            director = meta.optString("director"),
            actors = meta.optJSONArray("actors").strings(),
            collection = meta.optString("collection"),
            collectionUrl = meta.optString("collection_url"),
            collectionId = meta.optLong("collection_id"),
        ),
    )
}
