package ir.valvonix.tv.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.download.DownloadStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException

class MainViewModel(application: Application) : ViewModel() {

    private val repository = EhsanRepository(application.applicationContext)

    private val mutableState = MutableStateFlow(MainUiState())
    private var progressSaveSequence = 0L
    private var progressCommittedSequence = 0L

    fun loadMoreComments() {
        val postId = mutableState.value.detail?.card?.id ?: return
        val current = mutableState.value.commentsPage ?: return
        // Skips the request while a page is loading or once the last page is reached.
        if (mutableState.value.commentsBusy || current.page >= current.pages) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(commentsBusy = true)
            // New items are appended to the ones already loaded, so the list grows page by page.
            runCatching { repository.comments(postId, current.page + 1) }.onSuccess { next ->
                mutableState.value = mutableState.value.copy(
                    commentsBusy = false,
                    commentsPage = next.copy(items = current.items + next.items)
                )
            }.onFailure {
                // On failure the loaded page stays as it was, so calling again retries the same
                // next page.
                mutableState.value = mutableState.value.copy(commentsBusy = false)
            }
        }
    }

    fun returnToDetail(postId: Long) {
        // If this post's detail is already loaded, only the page switches and nothing is fetched
        // again.
        if (mutableState.value.detail?.card?.id?.toLong() == postId) {
            mutableState.value = mutableState.value.copy(page = MainPage.DETAIL, error = null)
        } else {
            openDetail(postId)
        }
    }

    fun onPlayerExit(postId: Long?) {
        postId?.let(::returnToDetail)
        // Snapshot taken at exit, so the wait covers only saves requested up to now and not ones
        // started later.
        val requestedSave = progressSaveSequence
        viewModelScope.launch {
            // Wait up to 8 seconds for the pending progress save before refreshing the landing data.
            var attempts = 0
            while (progressCommittedSequence < requestedSave && attempts < 80) {
                delay(100)
                attempts += 1
            }
            runCatching { repository.loadLanding() }.onSuccess { (rows, tabs, hero) ->
                val currentRows = rows.ifEmpty { mutableState.value.homeRows }
                val currentTabs = tabs.ifEmpty { mutableState.value.tabs }
                mutableState.value = mutableState.value.copy(
                    homeRows = currentRows,
                    heroItems = hero,
                    tabs = currentTabs,
                    site = repository.currentSite()
                )
                // Extras load in a separate coroutine, after the new rows and hero are already
                // published.
                viewModelScope.launch { loadLandingExtras(currentRows, hero) }
            }
        }
    }

    fun toggleWatchlist() {
        val detail = mutableState.value.detail ?: return
        val desired = !detail.inWatchlist
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true, error = null)
            runCatching { repository.setWatchlist(detail.card!!.id, desired) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        detail = detail.copy(inWatchlist = desired),
                        message = if (desired) "به لیست تماشا اضافه شد." else "از لیست تماشا حذف شد."
                    )
                }
                .onFailure(::showError)
        }
    }

    @Throws(JSONException::class)
    fun addDownload(selection: PlaybackSelection) {
        val user = mutableState.value.session?.user ?: return
        // Both the quality and the variant must allow download.
        if (!selection.quality.downloadable || !selection.variant.downloadable) {
            mutableState.value = mutableState.value.copy(error = "این کیفیت امکان دانلود ندارد.")
            return
        }
        DownloadStore.add(selection, user.id)
        mutableState.value = mutableState.value.copy(message = "دانلود به صف اضافه شد.")
    }

}
