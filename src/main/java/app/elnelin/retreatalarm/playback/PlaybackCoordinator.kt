package app.elnelin.retreatalarm.playback

object PlaybackCoordinator {
    fun takeOver(stop: () -> Unit) {}
    fun release(stop: () -> Unit) {}
}
