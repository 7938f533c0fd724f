/*
 * Deletes one watchlist entry on the server, then reloads the watchlist into the shared data state
 * through the caller's load function.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * If the DELETE throws, the exception propagates and load never runs.
 */
internal suspend fun nativePanelSectionsWatchlistDelete(api: PanelApi, id: String, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, data: MutableState<JSONObject>, load: (CoroutineScope, MutableState<Boolean>, MutableState<String>, PanelApi, MutableState<JSONObject>, String) -> Unit) { api.call("panel/watchlist/$id", "DELETE"); load(scope, busy, error, api, data, "panel/watchlist") }
