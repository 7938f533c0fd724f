/*
 * Holds pairing data: the device and user codes, verification URLs, expiry and polling interval in
 * seconds.
 */
package ir.valvonix.tv.data

data class DevicePairing(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val verificationUrlComplete: String,
    val expiresInSeconds: Int,
    val pollingIntervalSeconds: Int
)
