/*
 * A numbered, titled season holding its episode list.
 */
package ir.valvonix.tv.data

data class Season(val number: Int, val title: String, val episodes: List<Episode>)
