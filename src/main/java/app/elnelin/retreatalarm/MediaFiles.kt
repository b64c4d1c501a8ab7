package app.elnelin.retreatalarm

import android.content.Context
import android.net.Uri

internal fun Context.copyToLocal(uri: Uri, name: String, onProgress: (Int) -> Unit = {}): String? = null

internal fun readDurationSec(context: Context, uri: Uri): Int = 0

internal fun detectKind(mimeType: String, displayName: String): String = "media"

internal fun downloadUrlToPublic(
    context: Context, url: String, fileName: String, mime: String, userAgent: String,
    onProgress: (Int) -> Unit,
): String? = null

internal fun copyStarterTones(context: Context) {}

internal suspend fun importRetreatFromUrl(context: Context, url: String, onProgress: (Int, Int) -> Unit): Boolean = false
