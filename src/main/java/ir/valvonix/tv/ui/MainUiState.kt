/*
 * Holds the main TV screen's entire state as one immutable value, with defaults that describe a
 * fresh launch: starting is true, nothing is busy, the page is HOME, and no session, config or
 * pairing exists yet. Being a data class, it supports copy with only the changed fields, plus
 * value-based equality.
 */
package ir.valvonix.tv.ui

import ir.valvonix.tv.data.ActiveSession
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.AdvancedSearchOptions
import ir.valvonix.tv.data.AppConfig
import ir.valvonix.tv.data.AuthSession
import ir.valvonix.tv.data.BrowsePage
import ir.valvonix.tv.data.CaptchaChallenge
import ir.valvonix.tv.data.CommentsPage
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.ContentDetail
import ir.valvonix.tv.data.DevicePairing
import ir.valvonix.tv.data.GenreCatalog
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.TvTab
import ir.valvonix.tv.data.WatchProgress

/**
 * Optional pieces such as session, detail, browse, commentsPage, captcha and resumeSelection
 * default to null, and every list defaults to empty. The filter, option and catalog fields instead
 * start as freshly constructed objects, so they are never null. Comments carry their own flags
 * (commentsBusy, isSubmittingComment) and two message fields, separate from the general busy,
 * error and message.
 */
data class MainUiState(
    val starting: Boolean = true,
    val busy: Boolean = false,
    val session: AuthSession? = null,
    val config: AppConfig? = null,
    val pairing: DevicePairing? = null,
    val loginWithPassword: Boolean = false,
    val homeRows: List<HomeRow> = emptyList(),
    val continueItems: List<ContentCard> = emptyList(),
    val tabs: List<TvTab> = emptyList(),
    val page: MainPage = MainPage.HOME,
    val browse: BrowsePage? = null,
    val detail: ContentDetail? = null,
    val progress: List<WatchProgress> = emptyList(),
    val commentsPage: CommentsPage? = null,
    val commentsBusy: Boolean = false,
    val resumeSelection: PlaybackSelection? = null,
    val error: String? = null,
    val message: String? = null,
    val serverDomain: String = "",
    val activeSessions: List<ActiveSession> = emptyList(),
    val advancedFilters: AdvancedSearchFilters = AdvancedSearchFilters(),
    val advancedOptions: AdvancedSearchOptions = AdvancedSearchOptions(),
    val genreCatalog: GenreCatalog = GenreCatalog(),
    val captcha: CaptchaChallenge? = null,
    val recentUsernames: List<String> = emptyList(),
    val pairingExpired: Boolean = false,
    val commentFormMessage: String? = null,
    val commentResultMessage: String? = null,
    val isSubmittingComment: Boolean = false
)
