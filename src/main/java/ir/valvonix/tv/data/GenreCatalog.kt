/*
 * Holds genre filter options for films and series, each defaulting to empty.
 */
package ir.valvonix.tv.data

data class GenreCatalog(val films: List<FilterOption> = emptyList(), val series: List<FilterOption> = emptyList())
