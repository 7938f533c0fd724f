/*
 * Tests the rules beneath the UI directly, with no server. They cover server selection and
 * quarantine, session persistence and recent usernames, continue-watching merging and the offline
 * entitlement window. They also cover the completion threshold, replay starts and next-episode
 * selection. Each test builds plain objects with the card and progress helpers and reads the
 * results straight back.
 */
package ir.valvonix.tv

import androidx.test.core.app.ApplicationProvider
import ir.valvonix.tv.data.ApiClient
import ir.valvonix.tv.data.AuthSession
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.EhsanRepository
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.MediaQuality
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackPayload
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.ServerStore
import ir.valvonix.tv.data.SessionStore
import ir.valvonix.tv.data.TvUser
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.ui.PlaybackProgressTracker
import ir.valvonix.tv.ui.nextEpisodeSelection
import ir.valvonix.tv.ui.playerScreenProgressKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, at the level that holds each. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<ValvoNixApplication>()

    /**
     * Cards are public and playable; only the id and the optional progress vary between tests.
     */
    private fun card(id: Long, progress: WatchProgress? = null) =
        ContentCard(id, "t$id", "movie", "", "", "", "", "", isPrivate = false, canPlay = true, progress = progress)

    private fun progress(id: Long, completed: Boolean) = WatchProgress(id, "movie", 0, 0, 1, 10, 100, 10f, completed)

    @Test
    fun serversFailOverToTheNextAndComeBackWhenAllAreQuarantined() {
        val servers = ServerStore(app)
        // A plain-http domain is refused. A bare host with a port is accepted and expanded to the
        // https API base, as the next assertion shows.
        assertFalse(servers.select("http://plain.example"))
        assertTrue(servers.select("tv.example:8443"))
        assertEquals("https://tv.example:8443/wp-json/ef-tv/v1/", servers.candidates().first())
        servers.markUnhealthy("https://tv.example:8443/wp-json/ef-tv/v1/")
        assertFalse(servers.candidates().contains("https://tv.example:8443/wp-json/ef-tv/v1/"))
        // With every server quarantined, the whole list comes back.
        servers.candidates().forEach { servers.markUnhealthy(it) }
        assertTrue(servers.candidates().contains("https://tv.example:8443/wp-json/ef-tv/v1/"))
    }

    @Test
    fun sessionsSurviveARestartAndRecentUsernamesStayFiveNewestFirst() {
        val store = SessionStore(app)
        val user = TvUser(7, "سارا", "vip", true, "sara", 30, "2027-01-01", 2)
        store.save(AuthSession("token", "2027-01-01", user, 3, "password"))
        assertEquals(AuthSession("token", "2027-01-01", user, 3, "password"), SessionStore(app).session.value)
        // Seven names go in and the five newest remain, newest first: B, f, e, d, c. The names a
        // and b fall off the end.
        listOf("a", "b", "c", "d", "e", "f", "B").forEach(store::rememberUsername)
        assertEquals(listOf("B", "f", "e", "d", "c"), store.recentUsernames())
        // A session saved without "remember me" is gone after a restart.
        store.save(AuthSession("other", "", user, 3), persistSession = false)
        assertNull(SessionStore(app).session.value)
    }

    @Test
    fun continueWatchingDropsFinishedAndRepeatedCardsOnlyForASignedInUser() {
        val store = SessionStore(app)
        // The remote order is 1 (in progress), 2 (finished), 1 again, then 0. Signed out, only the
        // repeated 1 is removed, giving 1, 2, 0. Signed in, card 2 and card 0 also go, leaving 1.
        val remote = listOf(card(1, progress(1, false)), card(2, progress(2, true)), card(1), card(0))
        assertEquals(listOf(1L, 2L, 0L), store.mergeContinueWatching(remote).map { it.id })
        store.save(AuthSession("a", "", TvUser(1, "A", "vip", true), 3))
        assertEquals(listOf(1L), store.mergeContinueWatching(remote).map { it.id })
    }

    @Test
    fun offlinePlayIsAllowedOnlyWithinTheEntitlementWindowOfAPaidUser() {
        val store = SessionStore(app)
        val repository = EhsanRepository(ApiClient(ServerStore(app), app), store)
        // With no saved session, offline play is refused.
        assertFalse(repository.canUseOffline(168))
        store.save(AuthSession("t", "", TvUser(1, "A", "free", false), 3))
        // A free user who cannot play is refused, even though the check time is fresh.
        assertFalse(repository.canUseOffline(168))
        store.save(AuthSession("t", "", TvUser(1, "A", "vip", true), 3))
        assertTrue(repository.canUseOffline(168))
        // Eight days since the last check: outside a seven-day window, inside a nine-day one.
        app.getSharedPreferences("valvonix_session_compat", 0).edit()
            .putLong("entitlement_check_ms", System.currentTimeMillis() - 8 * 24 * 3_600_000L).commit()
        // canUseOffline takes hours. 168 is below the 192 hours since the backdated check, while 9
        // × 24 = 216 is above them.
        assertFalse(repository.canUseOffline(168))
        assertTrue(repository.canUseOffline(9 * 24))
        // An unverified save keeps the old check time.
        store.save(AuthSession("t", "", TvUser(1, "A", "vip", true), 3), entitlementVerified = false)
        // The unverified save kept the backdated check time, so the seven-day window is still
        // exceeded.
        assertFalse(repository.canUseOffline(168))
    }

    @Test
    fun progressCountsAsFinishedFromNinetyFivePercentAndAReplayStartsOncePerReset() {
        val tracker = PlaybackProgressTracker()
        // 940 of 1000 is 94 percent, just under the threshold. 950 is exactly 95 percent and
        // counts as finished, with the position reported as the full 1000.
        assertEquals(false, tracker.capture("k", 940, 1000)!!.completed)
        val finished = tracker.capture("k", 950, 1000)!!
        assertTrue(finished.completed)
        assertEquals(1000, finished.positionMs)
        // Once finished, an earlier position still reports the key finished.
        assertTrue(tracker.capture("k", 10, 1000)!!.completed)
        // A zero duration captures nothing and gives null.
        assertNull(tracker.capture("k", 10, 0))
        // An empty reset token never asks for a replay start. A new token asks once, and the same
        // token again does not.
        assertFalse(tracker.shouldSaveReplayStart("k", ""))
        assertTrue(tracker.shouldSaveReplayStart("k", "reset-1"))
        assertFalse(tracker.shouldSaveReplayStart("k", "reset-1"))
    }

    @Test
    fun theNextEpisodeCrossesSeasonsKeepsTheVersionAndPrefersTheQualityOrder() {
        // Each variant lists 1080 then 480 and has no 720, so the preference order below decides
        // the pick.
        fun variant(number: Int) = MediaVariant(
            number, "v$number", "v$number", "", emptyList(), emptyList(), false, "", "", "",
            subtitleType = null, qualities = listOf("1080", "480").map { MediaQuality("${it}p", it, "", "u$number-$it", "", "", false) },
            available = true, downloadable = false,
        )
        fun episode(number: Int) = Episode(number, "e$number", variants = listOf(variant(1), variant(2)), requiresVariantChoice = false, key = "e$number")
        // Season 2 comes first in the list. Reaching it from season 1 episode 2 therefore needs
        // the season number, not the list position.
        val seasons = listOf(Season(2, "s2", listOf(episode(1))), Season(1, "s1", listOf(episode(1), episode(2))))
        val detail = ContentDetail(card(9), "", "", true, null, PlaybackPayload("series", false, emptyList(), seasons))
        val last = seasons[0].episodes[0]
        val start = PlaybackSelection(detail, seasons[1], seasons[1].episodes[1], variant(2), variant(2).qualities[0])
        // The preferred order is 720 then 480. Without a 720, 480 is chosen over the 1080 that
        // comes first in the variant's own list.
        val next = nextEpisodeSelection(start, listOf("720", "480"))!!
        assertEquals(2, next.seasonNo)
        assertEquals(1, next.episodeNo)
        assertEquals(2, next.versionNo)
        assertEquals("480", next.quality.quality)
        // The key reads content id 9, season 2, episode key e1, version 2.
        assertEquals("9:2:e1:2", next.playerScreenProgressKey())
        // The only episode of season 2, the highest season, has no successor, so the result is
        // null.
        assertNull(nextEpisodeSelection(PlaybackSelection(detail, seasons[0], last, variant(1), variant(1).qualities[0]), listOf("720")))
    }
}
