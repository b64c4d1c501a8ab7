package app.elnelin.retreatalarm

// A picked local media file together with its display name.
internal data class LocalMedia(val name: String, val uri: String)
