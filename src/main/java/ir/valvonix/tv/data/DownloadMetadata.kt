/*
 * Describes one downloaded item and round-trips it through org.json. toJson writes every field
 * under a snake_case key, and fromJson reads the same keys back into a new instance. The two key
 * lists must stay in step: renaming a key on only one side makes that field come back as its
 * default after a save and reload.
 */
package ir.valvonix.tv.data

import org.json.JSONObject

data class DownloadMetadata(
    val id: String,
    val userId: Long,
    val postId: Long,
    val title: String,
    val subtitle: String,
    val poster: String,
    val itemType: String,
    val seasonNo: Int,
    val episodeNo: Int,
    val versionNo: Int,
    val versionTitle: String,
    val quality: String,
    val videoUrl: String,
    val mimeType: String,
    val subtitleUrl: String,
    val subtitleType: String,
    val subtitleFile: String
) {
    /**
     * JSONObject.put returns the same object, so the chain fills one object. Ids are stored as
     * numbers and everything else as the field's own type.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("user_id", userId)
        .put("post_id", postId)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("poster", poster)
        .put("item_type", itemType)
        .put("season_no", seasonNo)
        .put("episode_no", episodeNo)
        .put("version_no", versionNo)
        .put("version_title", versionTitle)
        .put("quality", quality)
        .put("video_url", videoUrl)
        .put("mime_type", mimeType)
        .put("subtitle_url", subtitleUrl)
        .put("subtitle_type", subtitleType)
        .put("subtitle_file", subtitleFile)

    companion object {
        // Missing keys do not throw here: optString yields an empty string, and optLong and optInt
        // yield 0. For example, a record without season_no reads back with seasonNo = 0.
        fun fromJson(json: JSONObject): DownloadMetadata = DownloadMetadata(
            id = json.optString("id"),
            userId = json.optLong("user_id"),
            postId = json.optLong("post_id"),
            title = json.optString("title"),
            subtitle = json.optString("subtitle"),
            poster = json.optString("poster"),
            itemType = json.optString("item_type"),
            seasonNo = json.optInt("season_no"),
            episodeNo = json.optInt("episode_no"),
            versionNo = json.optInt("version_no"),
            versionTitle = json.optString("version_title"),
            quality = json.optString("quality"),
            videoUrl = json.optString("video_url"),
            mimeType = json.optString("mime_type", "video/mp4"),
            subtitleUrl = json.optString("subtitle_url"),
            subtitleType = json.optString("subtitle_type"),
            subtitleFile = json.optString("subtitle_file")
        )
    }
}
