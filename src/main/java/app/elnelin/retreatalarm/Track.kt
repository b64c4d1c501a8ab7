/*
 * Pairs a track name with its URI string and an external flag, false by default.
 */
package app.elnelin.retreatalarm

data class Track(val name: String, val uri: String, val external: Boolean = false)
