/*
 * Creates a support ticket from the subject, department and message fields, then resets and closes
 * the form and reports the outcome through notice.
 */
package ir.valvonix.tv.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Success clears all three fields, hides the form, sets the fixed success text and then reloads.
 * Failure changes nothing but notice, which gets the exception message.
 */
internal suspend fun panelTicketSubmit(api: PanelApi, subject: MutableState<String>, dep: MutableState<String>, msg: MutableState<String>, reload: () -> Unit, form: MutableState<Boolean>, notice: MutableState<String>) { runCatching { api.call("panel/tickets", "POST", JSONObject().put("subject", subject.value).put("department", dep.value).put("message", msg.value)) }.onSuccess { subject.value = ""; msg.value = ""; dep.value = ""; form.value = false; notice.value = "تیکت با موفقیت ارسال شد."; reload() }.onFailure { notice.value = it.message.orEmpty() } }
