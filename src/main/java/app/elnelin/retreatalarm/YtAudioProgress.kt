/*
 * Sets the busy text to the audio download percentage.
 */
package app.elnelin.retreatalarm

internal fun AlarmSettings.ytAudioProgress(p: Int) {
    ytBusy = "Lädt YouTube-Ton … $p%"
}
