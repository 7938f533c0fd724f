/*
 * Result of submitting a comment: a status, a message and a comment item that may be null.
 */
package ir.valvonix.tv.data

data class CommentSubmitResult(
    val status: String,
    val message: String,
    val item: CommentItem?
)
