package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import ir.valvonix.tv.data.EhsanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The site's panel, reached through the app's own client with the signed-in token. */
class PanelApi(private val repository: EhsanRepository) {
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        repository.panel(path, method, body)
}

/** Loads one panel section's JSON into data; a failure shows its message. */
internal fun loadPanelSection(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: PanelApi,
    data: MutableState<JSONObject>,
    path: String,
) {
    scope.launch {
        busy.value = true
        runCatching { api.call(path) }
            .onSuccess { data.value = it; error.value = "" }
            .onFailure { error.value = it.message.orEmpty() }
        busy.value = false
    }
}

internal fun loadWatchlistArchive(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: PanelApi,
    data: MutableState<JSONObject>,
) = loadPanelSection(scope, busy, error, api, data, "panel/watchlist")
