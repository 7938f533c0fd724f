/*
 * Immutable record of one login session: device, IP and login time.
 */
package ir.valvonix.tv.data

data class ActiveSession(val id: String, val current: Boolean, val device: String, val ip: String, val loginAt: String)
