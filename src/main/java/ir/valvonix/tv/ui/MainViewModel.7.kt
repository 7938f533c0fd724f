package ir.valvonix.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.valvonix.tv.data.EhsanRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val repository = EhsanRepository()
    private val mutableState = MutableStateFlow(MainUiState())

    fun openDetail(postId: Long) {
        viewModelScope.launch {
            // Opening a post clears any earlier comment form message.
            mutableState.value = mutableState.value.copy(isLoading = true, commentFormMessage = null)
            runCatching {
                val detail = repository.details(postId)
                // Progress and comments are optional: their failures fall back to an empty list
                // and null, so only a failure of details reaches showError.
                val progress = runCatching { repository.progress(postId) }.getOrDefault(emptyList())
                val comments = runCatching { repository.comments(postId) }.getOrNull()
                Triple(detail, progress, comments)
            }.onSuccess { (detail, progress, comments) ->
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    page = MainPage.DETAIL,
                    detail = detail,
                    progress = progress,
                    commentsPage = comments,
                    isSubmittingComment = false
                )
            }.onFailure(::showError)
        }
    }

    fun submitComment(content: String) {
        // Without a loaded detail there is no post id, so the call does nothing.
        val card = mutableState.value.detail?.card ?: return
        val text = content.trim()
        // Length is checked after trimming, so "  a " counts as 1 character and is rejected
        // without any request.
        if (text.length < 2) {
            mutableState.value = mutableState.value.copy(commentFormMessage = "متن دیدگاه خیلی کوتاه است.")
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isSubmittingComment = true, commentFormMessage = null)
            runCatching { repository.submitComment(card.id, text) }
                .onSuccess { result ->
                    // Reload the list only when the new comment is already approved; otherwise keep the current page.
                    val comments = if (result.status == "approved") {
                        // A failed reload yields null, which keeps the current comments page
                        // below.
                        runCatching { repository.comments(card.id) }.getOrNull()
                    } else {
                        null
                    }
                    mutableState.value = mutableState.value.copy(
                        isSubmittingComment = false,
                        commentsPage = comments ?: mutableState.value.commentsPage,
                        commentResultMessage = result.message
                    )
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(
                        isSubmittingComment = false,
                        commentFormMessage = error.message ?: "ارسال دیدگاه انجام نشد."
                    )
                }
        }
    }
}
