/*
 * One comment with its id, parent id, author, avatar, date, content and a mine flag.
 */
package ir.valvonix.tv.data

data class CommentItem(
    val id: Long,
    val parent: Long,
    val author: String,
    val avatar: String,
    val date: String,
    val content: String,
    val mine: Boolean
)
