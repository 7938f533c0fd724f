package ir.valvonix.tv.data

/**
 * One choice of a filter list: the value sent to the server and the label shown.
 */
data class FilterOption(val value: String, val label: String)
