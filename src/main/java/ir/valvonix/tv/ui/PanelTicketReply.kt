/*
 * Posts a reply message to one ticket and clears the draft on success.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The id comes from optLong, so a missing id becomes 0 in the path. A failure keeps the draft,
 * skips reload and shows no notice.
 */
internal suspend fun panelTicketReply(api: PanelApi, ticket: JSONObject, msg: MutableState<String>, reload: () -> Unit) { runCatching { api.call("panel/tickets/${ticket.optLong("id")}", "POST", JSONObject().put("message", msg.value)) }.onSuccess { msg.value = ""; reload() } }
