/*
 * Pairs a language code with a flag string and a display name.
 */
package app.elnelin.retreatalarm

internal data class LangOption(val code: String, val flag: String, val name: String)
