package ir.valvonix.tv.ui

/**
 * Data class equality compares both packageName and label.
 */
private data class TvExternalPlayerOption(val packageName: String, val label: String)
