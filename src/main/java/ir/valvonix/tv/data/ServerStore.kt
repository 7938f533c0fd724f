/*
 * Keeps the API server list in private shared preferences and decides which server to try first,
 * with a timed quarantine for failing hosts. candidates() builds the list from the active server,
 * the bootstrap list, discovered servers and a fallback base, normalizes each entry to an https
 * API base, and drops hosts still in quarantine. Callers report outcomes through markHealthy or
 * markUnhealthy, which update the active slot and the host's quarantine deadline. select and merge
 * add servers to the discovered set.
 */
package ir.valvonix.tv.data

import android.content.Context
import java.net.URI

class ServerStore(context: Context) {
    private val prefs = context.getSharedPreferences("ef_tv_servers", Context.MODE_PRIVATE)

    init {
        if (prefs.getInt(KEY_FAILOVER_SCHEMA, 0) < FAILOVER_SCHEMA) {
            // Drop the cached active server once when the failover schema changes.
            prefs.edit()
                .remove(KEY_ACTIVE)
                .putInt(KEY_FAILOVER_SCHEMA, FAILOVER_SCHEMA)
                .apply()
        }
    }

    fun candidates(): List<String> {
        // Active server first, then bootstrap and discovered servers, with the primary mirror as last resort.
        val raw = buildList {
            prefs.getString(KEY_ACTIVE, null)?.let(::add)
            addAll(BOOTSTRAP_API_BASES)
            addAll((prefs.getStringSet(KEY_DISCOVERED, emptySet()) ?: emptySet()).sorted())
            add("https://primary.example/wp-json/ef-tv/v1/")
        }
        // distinct keeps the first occurrence, so the active server stays in front even if it is
        // also in the bootstrap list.
        val normalized = raw.mapNotNull(::normalizeApiBase).distinct()
        val now = System.currentTimeMillis()
        val eligible = normalized.filter { badUntil(it) <= now }
        // If every server is quarantined, all deadlines are wiped and the full list is returned,
        // so the fallback base keeps the result from being empty.
        if (eligible.isEmpty()) clearQuarantine()
        return eligible.ifEmpty { normalized }
    }

    fun activeSite(): String =
        candidates().firstOrNull()?.substringBefore("/wp-json/") ?: "https://primary.example"

    fun select(value: String): Boolean {
        // Returns false when the value cannot be normalized to an https base.
        val api = normalizeApiBase(value) ?: return false
        prefs.edit().putString(KEY_ACTIVE, api).remove(badKey(api)).apply()
        merge(listOf(api))
        return true
    }

    fun markHealthy(apiBase: String) {
        val api = normalizeApiBase(apiBase) ?: return
        prefs.edit().putString(KEY_ACTIVE, api).remove(badKey(api)).apply()
    }

    fun markUnhealthy(apiBase: String, quarantineMs: Long = DEFAULT_QUARANTINE_MS) {
        val api = normalizeApiBase(apiBase) ?: return
        // Quarantine the server for at least 30 seconds and release it from the active slot.
        val edit = prefs.edit()
            .putLong(badKey(api), System.currentTimeMillis() + quarantineMs.coerceAtLeast(30_000L))
        // The active slot is cleared only if it still points at this server, so a different active
        // choice is kept.
        if (prefs.getString(KEY_ACTIVE, null) == api) edit.remove(KEY_ACTIVE)
        edit.apply()
    }

    fun merge(values: List<String>) {
        val current = prefs.getStringSet(KEY_DISCOVERED, emptySet()).orEmpty()
        // Normalizing the union again rewrites every stored entry in canonical form and drops
        // entries that fail.
        val normalized = (current + values).mapNotNull(::normalizeApiBase).toSet()
        prefs.edit().putStringSet(KEY_DISCOVERED, normalized).apply()
    }

    private fun normalizeApiBase(value: String): String? = runCatching {
        val text = value.trim()
        if (text.isBlank()) return null
        val uri = URI.create(if (text.startsWith("http://") || text.startsWith("https://")) text else "https://$text")
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return null
        "https://${uri.authority}/wp-json/ef-tv/v1/"
    }.getOrNull()

    private fun badUntil(apiBase: String): Long = prefs.getLong(badKey(apiBase), 0L)
    /**
     * Keys use the lowercase host without port or path, so every base on one host shares a single
     * deadline.
     */
    private fun badKey(apiBase: String): String = "bad_until_" + (URI.create(apiBase).host ?: apiBase).lowercase()
    private fun clearQuarantine() {
        prefs.edit().apply {
            // Keys are read from the stored map and each matching key is removed in the same
            // editor.
            prefs.all.keys.filter { it.startsWith("bad_until_") }.forEach(::remove)
        }.apply()
    }

    private companion object {
        private const val DEFAULT_QUARANTINE_MS = 10 * 60_000L
        private const val KEY_ACTIVE = "active"
        private const val KEY_DISCOVERED = "discovered"
        private const val KEY_FAILOVER_SCHEMA = "failover_schema"
        private const val FAILOVER_SCHEMA = 111

        private val BOOTSTRAP_API_BASES = listOf(
            "https://mirror-a.example/wp-json/ef-tv/v1/",
            "https://mirror-b.example/wp-json/ef-tv/v1/",
            "https://primary.example/wp-json/ef-tv/v1/",
            "https://mirror-c.example/wp-json/ef-tv/v1/",
            "https://mirror-d.example/wp-json/ef-tv/v1/",
            "https://mirror-e.example/wp-json/ef-tv/v1/",
            "https://mirror-f.example/wp-json/ef-tv/v1/"
        )
    }
}
