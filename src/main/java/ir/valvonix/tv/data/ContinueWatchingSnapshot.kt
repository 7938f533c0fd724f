/*
 * Keeps remote cards with a positive id that are not marked completed, deduplicated by id and
 * capped at limit.
 */
package ir.valvonix.tv.data

internal fun authoritativeContinueWatching(
    remote: List<ContentCard>,
    limit: Int
): List<ContentCard> =
    remote.asSequence()
        .filter { card -> card.id > 0L && card.progress?.completed != true }
        .distinctBy { it.id }
        .take(limit)
        .toList()
