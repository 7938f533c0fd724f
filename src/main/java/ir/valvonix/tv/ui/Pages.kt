/*
 * Builds the app's main screens as composables that read a MainUiState and send actions to
 * MainViewModel. Apart from that state they keep only local UI state: filter choices, selected
 * season and episode, typed text and focus requesters. The home screen lays its rows out in a
 * vertical pager with one focus requester per page, which the key handler and the item contents
 * use to move focus between rows. Browse, search and advanced search share the card grid and the
 * sort list and change page through BrowsePageRef. The detail screen turns ContentDetail into
 * PlaybackSelection values for onPlay, for downloads and for the other-player dialog.
 */
package ir.valvonix.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.valvonix.tv.data.AdvancedSearchFilters
import ir.valvonix.tv.data.ContentCard
import ir.valvonix.tv.data.Episode
import ir.valvonix.tv.data.FilterOption
import ir.valvonix.tv.data.HomeRow
import ir.valvonix.tv.data.MediaVariant
import ir.valvonix.tv.data.PlaybackSelection
import ir.valvonix.tv.data.Season
import ir.valvonix.tv.data.WatchProgress
import ir.valvonix.tv.download.DownloadStore
import ir.valvonix.tv.ui.theme.Gold
import ir.valvonix.tv.update.AppUpdateInfo
import ir.valvonix.tv.update.AppUpdater
import kotlinx.coroutines.launch

/**
 * Shared by the section titles on these pages, so they all get the same vertical spacing.
 */
private val titleModifier = Modifier.padding(vertical = 6.dp)

/** The rows, one pager page each: the hero rows, the continue row, the poster rows; tabs above. */
@Composable
internal fun HomePage(viewModel: MainViewModel, state: MainUiState) {
    // The continue row is built here from continueItems, not taken from the server rows. Its key
    // "continue" is what the code below tests to hide the "all" action and to pick the hero
    // layout.
    val continueRow = HomeRow("continue", "ادامه تماشا", "progress", state.continueItems)
    val hero = state.homeRows.filter { it.key == "suggestions" }
    // The order is suggestions rows first, then continue only when it has items, then the
    // remaining server rows. Subtracting hero removes the rows already placed, so suggestions
    // appear once. Example: rows [a, suggestions, b] plus two continue items give [suggestions,
    // continue, a, b].
    val allRows = hero + listOf(continueRow).filter { it.items.isNotEmpty() } + (state.homeRows - hero.toSet())
    // The page count is given as a lambda, so the pager follows allRows.size as rows change.
    val pagerState = rememberPagerState { allRows.size }
    val scope = rememberCoroutineScope()
    // One requester per page, rebuilt when the row count changes. Page i's requester goes to that
    // row's item content, and the neighbouring pages receive it as previous or next.
    val requesters = remember(allRows.size) { List(allRows.size) { FocusRequester() } }
    // Holds the continue card waiting to be removed; while it is non-null, the confirmation row
    // shows above the pager. It and deleteRequester are passed into FeatureHeroItemContent.
    val pendingRemove = remember { mutableStateOf<ContentCard?>(null) }
    val deleteRequester = remember { FocusRequester() }
    // These wrappers are remembered per viewModel, so the item contents get the same objects
    // across recompositions.
    val openDetail = remember(viewModel) { OpenDetailRef(viewModel) }
    val openRow = remember(viewModel) { OpenRowRef(viewModel) }
    val openTab = remember(viewModel) { OpenTabRef(viewModel) }
    val onContinue: (ContentCard) -> Unit = remember(viewModel) { { viewModel.continueWatching(it) } }
    // Keyed on the row count: when rows disappear and the current page no longer exists, the pager
    // goes back to page 0. Example: on page 4 of 5 rows, a drop to 3 rows resets it to 0.
    LaunchedEffect(allRows.size) {
        if (pagerState.currentPage >= allRows.size) HomeScrollToPage(pagerState, 0)()
    }
    Column {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tabs show as unselected chips, and clicking one opens that tab through OpenTabRef.
            items(state.tabs.size) { index -> ChoiceAction(state.tabs[index].title, false) { openTab(state.tabs[index]) } }
        }
        pendingRemove.value?.let { card ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("«${card.title}» از ادامه تماشا حذف شود؟", color = Color.White)
                // Confirming removes the card through the view model and then clears
                // pendingRemove, which hides this row; cancelling only clears it.
                Button(
                    onClick = { viewModel.removeContinue(card); pendingRemove.value = null },
                    modifier = Modifier.focusRequester(deleteRequester),
                    content = AppLabels.confirmDeleteLabel,
                )
                Button(onClick = { pendingRemove.value = null }, content = AppLabels.cancelLabel)
            }
        }
        // With no rows a message replaces the pager. The preview key handler is remembered on
        // pager state, rows and requesters, so a new one is built whenever any of them changes.
        if (allRows.isEmpty()) Text("محتوایی برای نمایش نیست.", color = Color.White) else VerticalPager(
            state = pagerState,
            modifier = Modifier.weight(1f).onPreviewKeyEvent(
                remember(pagerState, allRows, requesters) { HomeKeyHandler(pagerState, allRows, scope, requesters) },
            ),
        ) { page ->
            val row = allRows[page]
            // getOrNull gives null above the first row and below the last. The hero layout turns
            // null into FocusRequester.Default, while the other rows receive null as it is.
            val previous = requesters.getOrNull(page - 1)
            val next = requesters.getOrNull(page + 1)
            // Runs when an item of this page gains focus and scrolls the pager only if another
            // page is current, so moving focus within a row starts no scroll.
            val onSectionFocused = { if (pagerState.currentPage != page) scope.launch { HomeScrollToPage(pagerState, page)() } }
            Column {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(row.title, color = Gold, fontSize = 18.sp, modifier = titleModifier)
                    // Every row except continue gets an "all" action that opens it as a browse
                    // page.
                    if (row.key != "continue") ChoiceAction("همه", false) { openRow(row) }
                }
                // Suggestions and continue use the hero layout: the active card's title and
                // excerpt sit above the row.
                if (row.key == "suggestions" || row.key == "continue") {
                    val focusedItemIndex = remember(row.key) { mutableStateOf<Int?>(null) }
                    val activeIndex = remember(row.key) { mutableIntStateOf(0) }
                    // Clamped so the remembered index stays valid when the row gets shorter: index
                    // 7 on a 5-item row shows item 4.
                    val safeActiveIndex = activeIndex.intValue.coerceIn(0, row.items.lastIndex)
                    row.items[safeActiveIndex].let { active ->
                        Text(active.title, color = Color.White, fontSize = 20.sp)
                        if (active.excerpt.isNotBlank()) Text(active.excerpt, color = Color.LightGray, maxLines = 2)
                    }
                    // The first item reuses the page's requester, so requesting focus on a page
                    // lands on its first card; the other items get new requesters. The list is
                    // rebuilt when the item count or the page requesters change.
                    val itemRequesters = remember(row.items.size, requesters) {
                        listOf(requesters[page]) + List(row.items.size - 1) { FocusRequester() }
                    }
                    val content = FeatureHeroItemContent(
                        row.items, itemRequesters, previous ?: FocusRequester.Default, next ?: FocusRequester.Default,
                        focusedItemIndex, activeIndex, { onSectionFocused() }, row, safeActiveIndex, scope, onContinue,
                        openDetail, pendingRemove, deleteRequester,
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Lazy list keys must be unique. Joining id and index keeps them distinct
                        // even when one id appears twice in a row: card 42 at index 3 gives
                        // "42-3".
                        items(
                            row.items.size,
                            key = FeatureHeroItemKey({ index, card -> "${card.id}-$index" }, row.items),
                            contentType = FeatureHeroItemLookup(row.items),
                        ) { index -> content(this, index) }
                    }
                } else {
                    // The active card starts at the row's first item and is kept per row key;
                    // ContentRowItemContent receives it as state.
                    val active = remember(row.key) { mutableStateOf(row.items.first()) }
                    // The boolean argument is true only for the rows keyed new_and_iranian and
                    // foreign_series.
                    val content = ContentRowItemContent(
                        row.items, requesters[page], previous, next,
                        row.key == "new_and_iranian" || row.key == "foreign_series",
                        openDetail, active, { onSectionFocused() }, row, onContinue,
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Same id-and-index keys as the hero rows, so repeated ids in one row stay
                        // distinct.
                        items(
                            row.items.size,
                            key = ContentRowItemKey({ index, card -> "${card.id}-$index" }, row.items),
                            contentType = ContentRowItemContentType(row.items),
                        ) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}

/** The tabs as tiles, then the film and series genres. */
@Composable
internal fun CategoriesPage(viewModel: MainViewModel, state: MainUiState) {
    // Rebuilt when the tabs or the view model change; each tab tile opens its tab through
    // OpenTabRef.
    val tabItem = remember(state.tabs, viewModel) { CategoriesTabItem(state.tabs, OpenTabRef(viewModel)) }
    val openGenre = remember(viewModel) { OpenGenreRef(viewModel) }
    LazyVerticalGrid(GridCells.Adaptive(250.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(state.tabs.size) { index -> tabItem(this, index) }
        // A catalog with no genres adds neither a heading nor any items.
        listOf(
            Triple("movie", "ژانرهای فیلم", state.genreCatalog.films),
            Triple("series", "ژانرهای سریال", state.genreCatalog.series),
        ).forEach { (type, title, genres) ->
            if (genres.isEmpty()) return@forEach
            // The heading spans the whole line, so each genre group starts on its own row of the
            // adaptive grid.
            item(span = { GridItemSpan(maxLineSpan) }) { Text(title, color = Gold, fontSize = 18.sp, modifier = titleModifier) }
            // The group's type, movie or series, is passed to the item content together with its
            // genres and the open callback.
            val genreItem = CategoryGenreItem(genres, openGenre, mutableStateOf(type))
            items(
                genres.size,
                span = CategoryItemSpan({ _, _ -> GridItemSpan(1) }, genres),
                contentType = CategoryItemContentType({ "genre" }, genres),
            ) { index -> genreItem(this, index) }
        }
    }
}

/** A filter that opens into its choices. */
@Composable
private fun FilterDropdown(title: String, options: List<FilterOption>, selected: String, onSelect: (String) -> Unit) {
    // Each dropdown keeps its own expanded flag, so opening one leaves the others as they are.
    var expanded by remember { mutableStateOf(false) }
    // A selection that matches no option is labelled "همه".
    val current = options.firstOrNull { it.value == selected }?.label ?: "همه"
    ChoiceAction("$title: $current", expanded) { expanded = !expanded }
    if (!expanded) return
    // The predicate marks the selected value, and the trailing lambda, which collapses the
    // dropdown, is handed to DropdownItemContent along with onSelect.
    val content = DropdownItemContent(options, { it == selected }, onSelect, true) { expanded = false }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(options.size) { index -> content(this, index) } }
}

@Composable
private fun CardGrid(cards: List<ContentCard>, onOpen: (Long) -> Unit, modifier: Modifier = Modifier) {
    // Remembered on the list and the callback, so the item content is rebuilt only when one of
    // them changes.
    val content = remember(cards, onOpen) { GridItemContent(cards, onOpen) }
    LazyVerticalGrid(GridCells.Adaptive(140.dp), modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by card id, so ids must be distinct within one list; lazy grids reject
        // duplicate keys.
        items(
            cards.size,
            key = GridItemKey({ (it as ContentCard).id }, cards),
            contentType = GridItemContentType(GridNullContentType, cards),
        ) { index -> content(this, index) }
    }
}

/** A row, tab or genre: filters, a paged grid. */
@Composable
internal fun BrowsePageScreen(viewModel: MainViewModel, state: MainUiState) {
    // Nothing is drawn until a browse page is loaded.
    val browse = state.browse ?: return
    // The filter choices are keyed on browse.key, so opening another row, tab or genre resets them
    // to all, 0 and newest. An empty string stands for all.
    var genre by remember(browse.key) { mutableStateOf("") }
    var year by remember(browse.key) { mutableStateOf("") }
    var minImdb by remember(browse.key) { mutableStateOf("0") }
    var sort by remember(browse.key) { mutableStateOf("newest") }
    val filter = remember(viewModel) { FilterBrowseRef(viewModel) }
    // The lambda reads the state when it is called, so each handler below assigns its field first
    // and then applies, which sends the new value. minImdb is kept as text and parsed only here:
    // "7" becomes 7.0f.
    val apply = { filter(genre, year, minImdb.toFloat(), sort) }
    Column {
        Text(browse.title, color = Gold, fontSize = 20.sp, modifier = titleModifier)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each list gets an all entry with value "" in front, matching the empty default.
            FilterDropdown("ژانر", listOf(FilterOption("", "همه")) + browse.genres, genre) { genre = it; apply() }
            FilterDropdown("سال", listOf(FilterOption("", "همه")) + browse.years, year) { year = it; apply() }
            FilterDropdown("حداقل IMDb", listOf("0", "6", "7", "8").map { FilterOption(it, if (it == "0") "همه" else it) }, minImdb) {
                minImdb = it; apply()
            }
            FilterDropdown("ترتیب", SORTS, sort) { sort = it; apply() }
        }
        // The empty message is held back while busy, so a page that is still loading does not read
        // as having no results.
        if (!state.busy && browse.items.isEmpty()) Text("موردی پیدا نشد.", color = Color.White)
        CardGrid(browse.items, remember(viewModel) { OpenDetailRef(viewModel) }, Modifier.weight(1f))
        PageSwitcher(browse.page, browse.pages, remember(viewModel) { BrowsePageRef(viewModel) })
    }
}

/**
 * Shared by the browse sort filter and the advanced search sort section; newest is the browse
 * default.
 */
private val SORTS = listOf(FilterOption("newest", "جدیدترین"), FilterOption("imdb", "بیشترین امتیاز"), FilterOption("title", "عنوان"))

@Composable
internal fun SearchPage(viewModel: MainViewModel, state: MainUiState) {
    // The query lives only in this composable. Submitting sends it to the view model, and the
    // results come back through state.browse.
    var query by remember { mutableStateOf("") }
    Column {
        SubmitField(query, { query = it }, AppLabels.titlePlaceholder, "جست‌وجو کن") { viewModel.search(query) }
        // Results show only when the browse page is keyed search, so a browse page opened
        // elsewhere does not appear here.
        state.browse?.takeIf { it.key == "search" }?.let { results ->
            Text(results.title, color = Gold, modifier = titleModifier)
            val items = results.items
            // Items are keyed by card id in the grid below, so ids must be unique within the
            // results.
            val content = remember(items, viewModel) { SearchScreenGridItem(items, OpenDetailRef(viewModel)) }
            LazyVerticalGrid(GridCells.Adaptive(140.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    items.size,
                    key = SearchScreenItemKey({ it.id }, items),
                    span = SearchScreenItemSpan({ GridItemSpan(1) }, items),
                    contentType = SearchScreenContentType(SearchScreenNoKey, items),
                ) { index -> content(this, index) }
            }
        }
    }
}

/** One option list of the advanced search; opening it scrolls to and focuses the selected one. */
@Composable
private fun <T> OptionSection(title: String, items: List<T>, label: (T) -> String, selected: T?, onSelected: (T) -> Unit) {
    // Each section has its own expanded flag, list state and focus requester, so opening one does
    // not close the others.
    val expanded = remember { mutableStateOf(false) }
    ChoiceAction("$title: ${selected?.let(label) ?: "همه"}", expanded.value) { expanded.value = !expanded.value }
    // The list and its effect are composed only while expanded, so the LaunchedEffect below starts
    // again each time the section opens.
    if (!expanded.value || items.isEmpty()) return
    val listState = rememberLazyListState()
    val selectedFocus = remember { FocusRequester() }
    // indexOf gives -1 when nothing or an unknown value is selected; coercing it to 0 scrolls to
    // the first option instead.
    val selectedIndex = items.indexOf(selected).coerceAtLeast(0)
    val content = OptionSectionIndexedItem(items, label, selected, selectedIndex, selectedFocus, onSelected, expanded)
    LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(items.size, contentType = OptionSectionIndexedContentType(items)) { index -> content(this, index) }
    }
    // Runs once per opening, after the row has entered composition, and scrolls to the selected
    // index and focuses it.
    LaunchedEffect(Unit) { scrollAndFocus(listState, selectedIndex, selectedFocus) }
}

@Composable
internal fun AdvancedSearchPage(viewModel: MainViewModel, state: MainUiState) {
    // Seeded once from state.advancedFilters; later changes to that state field do not replace
    // edits made on this screen.
    var filters by remember { mutableStateOf(state.advancedFilters) }
    val options = state.advancedOptions
    val all = FilterOption("", "همه")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SubmitField(filters.query, { filters = filters.copy(query = it) }, AppLabels.optionalTitlePlaceholder, "جست‌وجو کن") {
            viewModel.advancedSearch(filters)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val types = listOf(FilterOption("all", "همه"), FilterOption("movie", "فیلم"), FilterOption("series", "سریال"))
            // The type chooser matches filters.type against all, movie and series, and an
            // unmatched value shows all.
            OptionSection("نوع", types, { it.label }, types.firstOrNull { it.value == filters.type }) { filters = filters.copy(type = it.value) }
            val genres = listOf(all) + options.genres
            // The filters hold lists, but this screen edits one value. The first genre is matched,
            // and an empty list matches the all entry. Picking all stores an empty list, because
            // its blank value is filtered out; picking "drama" stores ["drama"].
            OptionSection("ژانر", genres, { it.label }, genres.firstOrNull { it.value == filters.genres.firstOrNull().orEmpty() }) {
                filters = filters.copy(genres = listOf(it.value).filter(String::isNotBlank))
            }
            val countries = listOf(all) + options.countries
            // Countries follow the genre rule: at most one value, with all stored as an empty
            // list.
            OptionSection("کشور", countries, { it.label }, countries.firstOrNull { it.value == filters.countries.firstOrNull().orEmpty() }) {
                filters = filters.copy(countries = listOf(it.value).filter(String::isNotBlank))
            }
            val years = listOf(all) + options.years
            // fromYear stores the raw value, so all stores "".
            OptionSection("از سال", years, { it.label }, years.firstOrNull { it.value == filters.fromYear }) { filters = filters.copy(fromYear = it.value) }
            OptionSection("ترتیب", SORTS, { it.label }, SORTS.firstOrNull { it.value == filters.sort }) { filters = filters.copy(sort = it.value) }
        }
        // Results appear only for the advanced-search page, below the form, with the same grid and
        // pager as browse.
        state.browse?.takeIf { it.key == "advanced-search" }?.let { results ->
            Text(results.title, color = Gold, modifier = titleModifier)
            CardGrid(results.items, remember(viewModel) { OpenDetailRef(viewModel) }, Modifier.weight(1f))
            PageSwitcher(results.page, results.pages, remember(viewModel) { BrowsePageRef(viewModel) })
        }
    }
}

/** Card, meta, watchlist, the playable versions and qualities, then the comments. */
@Composable
internal fun DetailPage(viewModel: MainViewModel, state: MainUiState, onPlay: (PlaybackSelection) -> Unit) {
    // Nothing is drawn until a detail is loaded.
    val detail = state.detail ?: return
    val card = detail.card
    // Holds the selection for the other-player dialog: when it is non-null the dialog shows after
    // the list, and dismissing clears it.
    var external by remember { mutableStateOf<PlaybackSelection?>(null) }
    // Season and episode choices are keyed on the card id, so a new title starts at its first
    // season and episode.
    var seasonIndex by remember(card.id) { mutableStateOf(0) }
    var episodeIndex by remember(card.id) { mutableStateOf(0) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                AsyncImage(model = card.poster, contentDescription = null, modifier = Modifier.width(150.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(card.title, color = Gold, fontSize = 22.sp)
                    // Blank parts are dropped, so a missing duration leaves no stray separator.
                    Text(listOf(card.year, detail.meta.duration, detail.meta.ageRating).filter { it.isNotBlank() }.joinToString(" • "), color = Color.White)
                    if (card.imdb.isNotBlank()) RatingBadge(card.imdb)
                    val meta = detail.meta
                    // Meta genres fall back to the card's genres when empty, and any line whose
                    // value is blank is skipped.
                    listOf(
                        "ژانر" to (meta.genres.ifEmpty { card.genres }).joinToString("، "),
                        "کشور" to meta.countries.joinToString("، "),
                        "زبان" to meta.language, "کارگردان" to meta.director,
                        "بازیگران" to meta.actors.joinToString("، "), "وضعیت" to meta.status, "مجموعه" to meta.collection,
                    ).filter { it.second.isNotBlank() }.forEach { (name, value) -> Text("$name: $value", color = Color.LightGray) }
                    Text(detail.description.ifBlank { card.excerpt }, color = Color.White)
                    // The chip shows selected styling while the title is in the watchlist, and the
                    // label switches between add and remove.
                    ChoiceAction(if (detail.inWatchlist) "حذف از لیست تماشا" else "افزودن به لیست تماشا", detail.inWatchlist) {
                        viewModel.toggleWatchlist()
                    }
                }
            }
        }
        val playback = detail.playback
        // If the title cannot be played or has no playback data, lockedReason or a default
        // subscription message takes the place of all versions.
        if (!detail.canPlay || playback == null) {
            item { Text(detail.lockedReason ?: "برای تماشا اشتراک فعال لازم است.", color = Gold) }
        } else if (playback.seasons.isEmpty()) {
            playback.filmVersions.filter { it.available }.forEach { variant ->
                item {
                    // Film progress is matched on version number alone, and the first match is
                    // taken.
                    val watched = state.progress.firstOrNull { it.versionNo == variant.number }
                    VariantQualities(viewModel, null, null, detail.card.title, variant, watched, onExternal = { external = it }) {
                        val content = FilmPlaybackItemContent(variant.qualities, detail, variant, watched) { onPlay(it as PlaybackSelection) }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Qualities are keyed by URL, so each quality of a version needs its
                            // own URL.
                            items(
                                variant.qualities.size,
                                key = FilmPlaybackItemKey({ (it as ir.valvonix.tv.data.MediaQuality).url }, variant.qualities),
                                contentType = FilmPlaybackContentType(FilmPlaybackCardsNoop, variant.qualities),
                            ) { index -> content(this, index) }
                        }
                    }
                }
            }
        } else {
            // Clamped so the remembered index stays in range if the seasons list is shorter;
            // seasons is non-empty in this branch.
            val season = playback.seasons[seasonIndex.coerceIn(0, playback.seasons.lastIndex)]
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a season resets the episode to the first one, because episode
                    // indexes belong to a season.
                    items(playback.seasons.size) { index ->
                        ChoiceAction(playback.seasons[index].title, index == seasonIndex) { seasonIndex = index; episodeIndex = 0 }
                    }
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(season.episodes.size) { index ->
                        ChoiceAction(season.episodes[index].title, index == episodeIndex) { episodeIndex = index }
                    }
                }
            }
            // getOrNull shows no versions if the episode index is past the end of the season.
            season.episodes.getOrNull(episodeIndex)?.let { episode ->
                episode.variants.filter { it.available }.forEach { variant ->
                    item {
                        // Series progress must match season, episode and version numbers.
                        val watched = state.progress.firstOrNull {
                            it.seasonNo == season.number && it.episodeNo == episode.number && it.versionNo == variant.number
                        }
                        VariantQualities(viewModel, season, episode, "${card.title} — ${episode.title}", variant, watched, onExternal = { external = it }) {
                            val content = QualityChoiceItem(variant.qualities, detail, season, episode, variant, watched, onPlay)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                items(variant.qualities.size) { index -> content(this, index) }
                            }
                        }
                    }
                }
            }
        }
        // Comments come last, after all playback items.
        item { CommentsSection(viewModel, state) }
    }
    // Dismissing sets external to null, which removes the dialog.
    external?.let { ExternalPlayerDialog(it) { external = null } }
}

/** A version's title, its quality choices, and its download and other-player actions. */
@Composable
private fun VariantQualities(
    viewModel: MainViewModel,
    season: Season?,
    episode: Episode?,
    title: String,
    variant: MediaVariant,
    watched: WatchProgress?,
    onExternal: (PlaybackSelection) -> Unit,
    qualities: @Composable () -> Unit,
) {
    // Reads the detail from the view model's current state, not from a parameter; without a detail
    // the version is not drawn.
    val detail = viewModel.state.value.detail ?: return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(DetailVariantTitle(variant), color = Color.White, fontSize = 16.sp)
        // The resume hint shows only for unfinished progress past zero. Minutes use integer
        // division, so 754_000 ms reads as 12.
        watched?.takeIf { !it.completed && it.positionMs > 0 }?.let {
            Text("$title: ادامه از دقیقه ${it.positionMs / 60_000}", color = Color.LightGray, fontSize = 12.sp)
        }
        // The caller's quality list goes between the resume hint and the actions.
        qualities()
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A download action appears for a quality only when both the quality and its version
            // allow it, and it sends a PlaybackSelection to addDownload.
            variant.qualities.filter { it.downloadable && variant.downloadable }.forEach { quality ->
                ChoiceAction("دانلود ${movieQualityButtonLabel(quality)}", false) {
                    viewModel.addDownload(PlaybackSelection(detail, season, episode, variant, quality))
                }
            }
            // The other-player action always uses the first quality and is left out when the
            // version has no qualities.
            variant.qualities.firstOrNull()?.let { quality ->
                ChoiceAction("پخش با پلیر دیگر", false) { onExternal(PlaybackSelection(detail, season, episode, variant, quality)) }
            }
        }
    }
}

@Composable
private fun CommentsSection(viewModel: MainViewModel, state: MainUiState) {
    // The draft text resets when the shown card changes.
    var text by remember(state.detail?.card?.id) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val comments = state.commentsPage
        // With no comments page loaded, the count shows 0.
        Text("دیدگاه‌ها (${comments?.total ?: 0})", color = Gold, fontSize = 18.sp, modifier = titleModifier)
        comments?.items?.forEach { comment ->
            Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text("${comment.author} — ${comment.date}", color = Gold, fontSize = 12.sp)
                Text(comment.content, color = Color.White)
            }
        }
        // More is offered while the loaded page is before the last. The label changes while
        // loading, but the action can still be clicked.
        if (comments != null && comments.page < comments.pages) {
            ChoiceAction(if (state.commentsBusy) "در حال بارگذاری…" else "دیدگاه‌های بیشتر", false) { viewModel.loadMoreComments() }
        }
        // != false also shows the form when no page is loaded (null), not only when comments are
        // open.
        if (comments?.commentsOpen != false) {
            SubmitField(text, { text = it }, AppLabels.commentPlaceholder, "ارسال دیدگاه") {
                viewModel.submitComment(text)
            }
            // The form message takes precedence over the result message on the line below.
            if (state.isSubmittingComment) Text("در حال ارسال…", color = Color.LightGray)
            (state.commentFormMessage ?: state.commentResultMessage)?.let { Text(it, color = Gold) }
        }
    }
}

/** The user, the active sessions of a password login, the offline downloads and logout. */
@Composable
internal fun ProfilePage(viewModel: MainViewModel, state: MainUiState, onPlay: (PlaybackSelection) -> Unit) {
    // Needs a session; without one the page is empty.
    val user = state.session?.user ?: return
    // Collected from DownloadStore, so the list follows download progress without going through
    // the view model.
    val downloads by DownloadStore.downloads.collectAsState()
    // Passed to the download items, which can set it; it shows above the logout button.
    val localMessage = remember { mutableStateOf("") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Text(user.displayName.ifBlank { user.username }, color = Gold, fontSize = 22.sp)
            Text("نام کاربری: ${user.username}", color = Color.White)
            // The remaining-days suffix is left out while the count is negative, as toUser gives
            // when the server omits it.
            Text("اشتراک: ${user.membership}" + if (user.subscriptionRemainingDays >= 0) " — ${user.subscriptionRemainingDays} روز مانده" else "", color = Color.White)
        }
        // Active sessions are listed only for a password login, so the device default hides them.
        if (state.session.loginMethod == "password") {
            item { Text("نشست‌های فعال (${user.sessionCount})", color = Gold, fontSize = 18.sp, modifier = titleModifier) }
            items(state.activeSessions.size) { index ->
                val session = state.activeSessions[index]
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${session.device} — ${session.ip} — ${session.loginAt}" + if (session.current) " (همین دستگاه)" else "", color = Color.White)
                    // The current device's own session has no delete action.
                    if (!session.current) ChoiceAction("حذف نشست", false) { viewModel.deleteSession(session.id) }
                }
            }
        }
        item { Text("دانلودها", color = Gold, fontSize = 18.sp, modifier = titleModifier) }
        // canPlayOffline is passed as a function, so it runs when an item calls it, not when the
        // list is built.
        val content = DownloadsItemContent(downloads, { viewModel.canPlayOffline() }, { onPlay(it.metadata.toOfflineSelection()) }, localMessage)
        // Keyed by metadata id, so each download needs its own id.
        items(
            downloads.size,
            key = DownloadsItemKey({ it.metadata.id }, downloads),
            contentType = DownloadsItemContentType({ null }, downloads),
        ) { index -> content(this, index) }
        item {
            if (localMessage.value.isNotBlank()) Text(localMessage.value, color = Gold)
            Button(onClick = { viewModel.logout() }, content = AppLabels.logoutLabel)
        }
    }
}

/** The server domain, the three preferred qualities, the update check and a refresh. */
@Composable
internal fun SettingsPage(viewModel: MainViewModel, state: MainUiState, update: MutableState<AppUpdateInfo?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the preferences object is fetched once for as long as the page stays
    // composed.
    val preferences = remember { context.getSharedPreferences("ef_playback_preferences", Context.MODE_PRIVATE) }
    var status by remember { mutableStateOf("") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("سرور", color = Gold, fontSize = 18.sp)
            ServerDomainForm(viewModel, state.serverDomain)
        }
        // Three ranked slots: index 0 is stored under quality_1 with default 720, then quality_2
        // with 480 and quality_3 with 1080.
        items(3) { index ->
            val key = "quality_${index + 1}"
            // Local state mirrors the stored value, so the chip updates at once while apply writes
            // in the background.
            var chosen by remember { mutableStateOf(preferences.getString(key, listOf("720", "480", "1080")[index])) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("کیفیت ترجیحی ${index + 1}:", color = Color.White)
                listOf("1080", "720", "480", "360").forEach { quality ->
                    ChoiceAction(quality, chosen == quality) {
                        chosen = quality
                        preferences.edit().putString(key, quality).apply()
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChoiceAction("بررسی بروزرسانی", false) {
                    scope.launch {
                        // check runs in the page's coroutine scope. A null result sets the
                        // up-to-date status; a found update goes into update for the caller to
                        // show; a failure's message, or a fallback, goes into status.
                        runCatching { AppUpdater.check(context) }
                            .onSuccess { found -> if (found == null) status = "نسخه شما به‌روز است." else update.value = found }
                            .onFailure { status = it.message ?: "بررسی بروزرسانی انجام نشد." }
                    }
                }
                ChoiceAction("تازه‌سازی اطلاعات", false) { viewModel.reload(showMessage = true) }
            }
            if (status.isNotBlank()) Text(status, color = Gold)
        }
    }
}
