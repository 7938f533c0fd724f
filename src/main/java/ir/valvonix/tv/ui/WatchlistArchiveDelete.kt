/*
 * Deletes one watchlist archive entry through the panel API, then reloads the archive on success
 * or stores the failure message.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun deleteWatchlistArchive(
    scope: CoroutineScope,
    api: PanelApi,
    id: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject>
) {
    // A failure with a null message stores an empty string.
    runCatching { api.call("panel/watchlist/$id", "DELETE") }
        .onSuccess { loadWatchlistArchive(scope, busy, error, api, data) }
        .onFailure { error.value = it.message ?: "" }
}
