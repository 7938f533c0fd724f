// Stand-in for androidx.tvprovider's PreviewProgram (no registry serves androidx.tvprovider): the
// builder members LauncherChannelManager calls, writing the platform's TvContract.PreviewPrograms
// columns.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri

/**
 * Holds only ContentValues, with no getters, unlike androidx's PreviewProgram, which has
 * getChannelId and others.
 */
class PreviewProgram private constructor(private val values: ContentValues) {
    fun toContentValues(): ContentValues = ContentValues(values)

    class Builder {
        private val values = ContentValues()

        fun setChannelId(channelId: Long) = apply { values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId) }
        fun setType(type: Int) = apply { values.put(PreviewPrograms.COLUMN_TYPE, type) }
        fun setTitle(title: String) = apply { values.put(PreviewPrograms.COLUMN_TITLE, title) }
        fun setDescription(description: String) =
            apply { values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description) }
        fun setPosterArtAspectRatio(ratio: Int) =
            apply { values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio) }
        fun setIntentUri(uri: Uri) = apply { values.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString()) }
        fun setInternalProviderId(id: String) =
            apply { values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setWeight(weight: Int) = apply { values.put(PreviewPrograms.COLUMN_WEIGHT, weight) }
        fun setPosterArtUri(uri: Uri) = apply { values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()) }
        fun build() = PreviewProgram(ContentValues(values))
    }
}
