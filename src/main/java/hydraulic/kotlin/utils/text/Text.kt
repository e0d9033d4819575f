/*
 * Joins strings with newlines, either plain or each prefixed by a bullet.
 */
package hydraulic.kotlin.utils.text

fun List<String>.joinToLines(): String = joinToString("\n")

fun List<String>.bulletedList(): String = joinToString("\n") { "• $it" }
