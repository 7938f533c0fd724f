/*
 * Holds a session token with its expiry text, the user, a session limit and a login method that
 * defaults to "device".
 */
package ir.valvonix.tv.data

data class AuthSession(
    val token: String,
    val expiresAt: String,
    val user: TvUser,
    val sessionLimit: Int,
    val loginMethod: String = "device"
)
