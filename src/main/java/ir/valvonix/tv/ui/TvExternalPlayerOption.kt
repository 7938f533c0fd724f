/*
 * A value pairing an external player's package name with its label; equality compares both.
 */
package ir.valvonix.tv.ui

internal data class TvExternalPlayerOption(val packageName: String, val label: String)
