/*
 * Sets the busy text to the video download percentage.
 */
package app.elnelin.retreatalarm

internal fun AlarmSettings.ytVideoProgress(p: Int) {
    ytBusy = "Lädt YouTube-Video … $p%"
}
