/*
 * Shows the signed-in user's panel as one scrolling list built from three JSON states (watchlist,
 * notifications, tickets), all filled through loadPanelSection once the page has its PanelApi.
 * Every load shares the same busy and error states, so the latest failure's message shows at the
 * top and a later successful load clears it. Each section reads its rows from the response's
 * "items" array through entries(). Row and form actions launch helper calls in the page's scope
 * and hand them the states they need, such as reloadTickets, load or notice. The request and
 * ticket forms keep their text in states remembered on this page.
 */
package ir.valvonix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.valvonix.tv.ui.theme.Gold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns the object elements of the response's "items" array. A missing array gives an empty
 * list, and mapNotNull drops any element that is not an object, so {"items":[{...},5]} yields one
 * entry.
 */
private fun JSONObject.entries(): List<JSONObject> =
    optJSONArray("items")?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) }.orEmpty()

/** The site's panel in native sections: watchlist archive, notifications, requests and tickets. */
@Composable
internal fun PanelPage(viewModel: MainViewModel) {
    // Keyed on viewModel, so a new view model creates a new PanelApi. That restarts the
    // LaunchedEffect below, which reloads every section.
    val api = remember(viewModel) { PanelApi(viewModel.repository) }
    val scope = rememberCoroutineScope()
    // busy and error are shared by every section's load and action rather than kept per section.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // notice is handed only to the request and ticket submit calls. The loaders report through
    // error instead.
    val notice = remember { mutableStateOf("") }
    val watchlist = remember { mutableStateOf(JSONObject()) }
    val notifications = remember { mutableStateOf(JSONObject()) }
    val tickets = remember { mutableStateOf(JSONObject()) }
    // Holds loadPanelSection as a typed function value so it can be called here and also passed to
    // the notification mark-read call.
    val load: (CoroutineScope, MutableState<Boolean>, MutableState<String>, PanelApi, MutableState<JSONObject>, String) -> Unit =
        ::loadPanelSection
    // One lambda for reloading tickets, used by the first load and handed to the ticket submit and
    // reply calls with the same shared states.
    val reloadTickets = { load(scope, busy, error, api, tickets, "panel/tickets") }
    // Each loader launches its own coroutine in scope, so the three sections load concurrently and
    // this effect returns at once.
    LaunchedEffect(api) {
        loadWatchlistArchive(scope, busy, error, api, watchlist)
        load(scope, busy, error, api, notifications, "panel/notifications")
        reloadTickets()
    }
    val requestTitle = remember { mutableStateOf("") }
    val requestType = remember { mutableStateOf("movie") }
    val ticketForm = remember { mutableStateOf(false) }
    val subject = remember { mutableStateOf("") }
    val department = remember { mutableStateOf("support") }
    val message = remember { mutableStateOf("") }
    val openTicket = remember { mutableStateOf<JSONObject?>(null) }
    val reply = remember { mutableStateOf("") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            if (error.value.isNotBlank()) Text(error.value, color = Gold)
            if (notice.value.isNotBlank()) Text(notice.value, color = Gold)
            SectionTitle("آرشیو لیست تماشا")
        }
        // Only the watchlist gets an empty-state row. Empty notification or ticket sections show
        // just their heading, or nothing at all.
        val saved = watchlist.value.entries()
        if (saved.isEmpty()) item { Text("لیست تماشا خالی است.", color = Color.White) }
        items(saved.size) { index ->
            val entry = saved[index]
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Opens the detail by the entry's "id". optLong gives 0 when the id is missing.
                ChoiceAction(entry.optString("title"), false) { viewModel.openDetail(entry.optLong("id")) }
                ChoiceAction("حذف", false) {
                    // The delete runs in its own coroutine and receives the watchlist state plus
                    // the shared busy and error states.
                    scope.launch { deleteWatchlistArchive(scope, api, entry.optLong("id"), busy, error, watchlist) }
                }
            }
        }
        item { SectionTitle("اعلان‌ها") }
        val unread = notifications.value.entries()
        items(unread.size) { index ->
            val entry = unread[index]
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Read notifications stay in the list but are drawn in gray. Only unread ones get
                // the mark-read action.
                Text("${entry.optString("title")}: ${entry.optString("message")}", color = if (entry.optBoolean("read")) Color.Gray else Color.White)
                if (!entry.optBoolean("read")) ChoiceAction("خوانده شد", false) {
                    scope.launch {
                        // Any exception from the mark-read call is caught here and shown through
                        // the shared error state. The call also receives load and the
                        // notifications state.
                        runCatching { nativePanelSectionsNotificationRead(api, entry.optString("id"), scope, busy, error, notifications, load) }
                            .onFailure { error.value = it.message.orEmpty() }
                    }
                }
            }
        }
        item {
            SectionTitle("درخواست فیلم یا سریال")
            // The request is sent with whichever type chip is selected when submitting, which
            // starts as "movie".
            SubmitField(requestTitle.value, { requestTitle.value = it }, AppLabels.titlePlaceholder, "ثبت درخواست") {
                scope.launch { panelRequestSubmit(api, requestTitle, requestType, {}, notice) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChoiceAction("فیلم", requestType.value == "movie") { requestType.value = "movie" }
                ChoiceAction("سریال", requestType.value == "series") { requestType.value = "series" }
            }
        }
        item {
            SectionTitle("تیکت‌ها")
            // The same action opens and closes the ticket form, and it is shown as selected while
            // the form is open.
            ChoiceAction("تیکت جدید", ticketForm.value) { ticketForm.value = !ticketForm.value }
            if (ticketForm.value) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(subject.value, { subject.value = it }, label = { Text("موضوع") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("support" to "پشتیبانی", "financial" to "مالی", "content" to "محتوا").forEach { (value, label) ->
                            ChoiceAction(label, department.value == value) { department.value = value }
                        }
                    }
                    SubmitField(message.value, { message.value = it }, { Text("متن تیکت") }, "ارسال تیکت") {
                        // The submit gets reloadTickets and the ticketForm state along with the
                        // form fields and notice.
                        scope.launch { panelTicketSubmit(api, subject, department, message, reloadTickets, ticketForm, notice) }
                    }
                }
            }
        }
        val list = tickets.value.entries()
        items(list.size) { index ->
            val ticket = list[index]
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Selection is by id. openTicket keeps a JSONObject, but rows compare their ids
                // with it, so a reload that replaces the objects keeps the same ticket open.
                ChoiceAction("${ticket.optString("subject")} — ${ticket.optString("status")}", openTicket.value?.optLong("id") == ticket.optLong("id")) {
                    openTicket.value = ticket
                }
                if (openTicket.value?.optLong("id") == ticket.optLong("id")) {
                    ticket.optJSONArray("messages")?.let { messages ->
                        for (position in 0 until messages.length()) {
                            // Message elements that are not objects are skipped.
                            val line = messages.optJSONObject(position) ?: continue
                            Text("${line.optString("author")}: ${line.optString("message")}", color = Color.White)
                        }
                    }
                    SubmitField(reply.value, { reply.value = it }, { Text("پاسخ") }, "ارسال پاسخ") {
                        // The reply is sent for this row's ticket, with the shared reply text and
                        // reloadTickets.
                        scope.launch { panelTicketReply(api, ticket, reply, reloadTickets) }
                    }
                }
            }
        }
    }
}

/**
 * Gold 18sp heading used by every section.
 */
@Composable
private fun SectionTitle(text: String) = Text(text, color = Gold, fontSize = 18.sp)
