package ir.valvonix.tv.ui

/** Top-level destinations of the app. */
enum class MainPage { HOME, CATEGORIES, BROWSE, SEARCH, ADVANCED_SEARCH, WATCHLIST, PROFILE, SETTINGS, GUIDE, DETAIL }
