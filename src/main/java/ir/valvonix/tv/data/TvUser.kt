/*
 * Holds user profile and subscription fields; remaining days default to -1, other optional fields
 * to empty or zero.
 */
package ir.valvonix.tv.data

data class TvUser(
    val id: Long,
    val displayName: String,
    val membership: String,
    val canPlay: Boolean,
    val username: String = "",
    val subscriptionRemainingDays: Int = -1,
    val subscriptionExpiresAt: String = "",
    val sessionCount: Int = 0,
)
