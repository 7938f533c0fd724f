/*
 * One page of comments with its page number, page count, total and whether comments are open.
 */
package ir.valvonix.tv.data

data class CommentsPage(
    val items: List<CommentItem>,
    val page: Int,
    val pages: Int,
    val total: Int,
    val commentsOpen: Boolean
)
