/*
 * Marks one panel notification read on the server, then refreshes the notification list through
 * the caller's load function.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Load runs only after the POST returns; if the call throws, the exception propagates and the
 * reload is skipped.
 */
internal suspend fun nativePanelSectionsNotificationRead(api: PanelApi, id: String, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, data: MutableState<JSONObject>, load: (CoroutineScope, MutableState<Boolean>, MutableState<String>, PanelApi, MutableState<JSONObject>, String) -> Unit) { api.call("panel/notifications/read", "POST", JSONObject().put("id", id)); load(scope, busy, error, api, data, "panel/notifications") }
