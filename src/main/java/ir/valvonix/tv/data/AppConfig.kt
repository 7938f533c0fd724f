/*
 * Immutable app settings, including API domains and offline download rules; only addressFinderUrl
 * has a default.
 */
package ir.valvonix.tv.data

data class AppConfig(
    val apiVersion: String,
    val pairingUrl: String,
    val homeLimit: Int,
    val offlineDownloadsEnabled: Boolean,
    val offlineEntitlementRefreshHours: Int,
    val apiDomains: List<String>,
    val addressFinderUrl: String = ""
)
