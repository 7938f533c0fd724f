/*
 * Result of one pairing poll: wait and retry, or a granted session.
 */
package ir.valvonix.tv.data

sealed interface PairingPoll {
    data class Pending(val retryAfterSeconds: Int) : PairingPoll
    data class Authorized(val session: AuthSession) : PairingPoll
}
