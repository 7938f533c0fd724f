/*
 * Submits a new request built from the title and type fields, and reports the outcome through the
 * notice state.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The fields are cleared only on success, before reload runs. A failure keeps them and shows the
 * exception message, or an empty string if there is none.
 */
internal suspend fun panelRequestSubmit(api: PanelApi, title: MutableState<String>, type: MutableState<String>, reload: () -> Unit, notice: MutableState<String>) { runCatching { api.call("panel/requests", "POST", JSONObject().put("title", title.value).put("type", type.value)) }.onSuccess { title.value = ""; type.value = ""; notice.value = "درخواست با موفقیت ثبت شد."; reload() }.onFailure { notice.value = it.message.orEmpty() } }
